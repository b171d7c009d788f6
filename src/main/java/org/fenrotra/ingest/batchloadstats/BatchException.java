/*
 * One entry of batchExceptions in the stats document. It has no getters because JAXB reads and
 * writes the fields directly; the setters only build an entry in Java.
 */
package org.fenrotra.ingest.batchloadstats;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class BatchException {
	private String errorMessage;
	private int errorLevel;
	private String errorDetail;

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public void setErrorDetail(String errorDetail) {
		this.errorDetail = errorDetail;
	}
}
