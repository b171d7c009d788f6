/*
 * The record a message carries, with its ingest key; currentRecord keeps the record text as mixed
 * content.
 */
package org.fenrotra.ingest.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class IngestRecord {
	private String ingestKey;
	private Record currentRecord;

	public String getIngestKey() {
		return ingestKey;
	}

	public Record getCurrentRecord() {
		return currentRecord;
	}
}
