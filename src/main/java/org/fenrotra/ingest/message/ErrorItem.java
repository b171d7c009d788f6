package org.fenrotra.ingest.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One error; content carries extra text, such as PROFILE_STATUS:submitted for a message waiting
 * for its profile.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorItem {
	private ErrorLevel errorLevel;
	private String errorMessage;
	private String content;

	public ErrorLevel getErrorLevel() {
		return errorLevel;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
