/*
 * One step's errors as read from a message: a step name, an overall level, and its items, each of
 * which may carry its own level.
 */
package org.fenrotra.ingest.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The errors one processing step reported.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Error {
	private String errorStepName;
	private ErrorLevel errorLevel;
	private List<ErrorItem> errorItem;

	public String getErrorStepName() {
		return errorStepName;
	}

	public ErrorLevel getErrorLevel() {
		return errorLevel;
	}

	/**
	 * Never returns null: an absent list is created empty on first get.
	 */
	public List<ErrorItem> getErrorItem() {
		if (errorItem == null) {
			errorItem = new ArrayList<ErrorItem>();
		}
		return errorItem;
	}
}
