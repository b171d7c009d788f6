package org.fenrotra.ingest.batchloadstats;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Per-holding counts: holding set (hs), canceled (hc), already canceled (hac), already set (has)
 * and cancel without match (hcnm).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HoldingStatValueEntry {
	private int hs;
	private int hc;
	private int hac;
	private int has;
	private int hcnm;

	public int getHs() {
		return hs;
	}

	public void setHs(int hs) {
		this.hs = hs;
	}

	public int getHc() {
		return hc;
	}

	public void setHc(int hc) {
		this.hc = hc;
	}

	public int getHac() {
		return hac;
	}

	public void setHac(int hac) {
		this.hac = hac;
	}

	public int getHas() {
		return has;
	}

	public void setHas(int has) {
		this.has = has;
	}

	public int getHcnm() {
		return hcnm;
	}

	public void setHcnm(int hcnm) {
		this.hcnm = hcnm;
	}
}
