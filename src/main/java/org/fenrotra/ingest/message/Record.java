package org.fenrotra.ingest.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;

/**
 * Holds a record as the mixed content of its element. A record (CDF XML) travels as escaped or
 * CDATA text, so its text is the first item of the content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Record {
	@XmlMixed
	@XmlAnyElement
	private List<Object> content;

	public List<Object> getContent() {
		if (content == null) {
			content = new ArrayList<Object>();
		}
		return content;
	}
}
