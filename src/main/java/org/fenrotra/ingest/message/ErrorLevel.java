package org.fenrotra.ingest.message;

/**
 * Severity of an error, written in XML by name. A value above 1 makes a record invalid.
 */
public enum ErrorLevel {
	INFO(0),
	WARNING(1),
	ERROR(2),
	FATAL(3);

	private final int value;

	private ErrorLevel(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
