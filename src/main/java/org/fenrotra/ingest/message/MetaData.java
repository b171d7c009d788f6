/*
 * Describes where a message's record came from: source file name, intent, project id, and
 * extraData kept as raw XML elements. Each reads as null when its element is absent.
 */
package org.fenrotra.ingest.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class MetaData {
	private String fileName;
	private String intent;
	private String projectId;
	private ExtraData extraData;

	public String getFileName() {
		return fileName;
	}

	public String getIntent() {
		return intent;
	}

	public String getProjectId() {
		return projectId;
	}

	public ExtraData getExtraData() {
		return extraData;
	}
}
