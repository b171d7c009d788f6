package org.fenrotra.ingest.message;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.fenrotra.ingest.XMLHelper;
import org.w3c.dom.Element;

/**
 * Free XML about the project, such as <projectType>bib</projectType>, kept as it came.
 */
@XmlRootElement(name = "extraData")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtraData {
	@XmlAnyElement
	private List<Element> any;

	public String toXML() {
		return XMLHelper.toXML(IngestMessage.CONTEXT, this);
	}
}
