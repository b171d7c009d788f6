package org.fenrotra.ingest.batchloadstats;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class BatchExceptions {
	private List<BatchException> batchException;

	/**
	 * The live list, created on first use, so callers add to it directly.
	 */
	public List<BatchException> getBatchException() {
		if (batchException == null) {
			batchException = new ArrayList<BatchException>();
		}
		return batchException;
	}
}
