package org.fenrotra.ingest.message;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.fenrotra.ingest.XMLHelper;

/**
 * An ingest message, bound to the <ingestMessage> document (no namespace): the record being
 * ingested, the file it came from and what processing did with it.
 */
@XmlRootElement(name = "ingestMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class IngestMessage {

	/** One context for the message and its parts, shared by MessageBuilder and the toXML methods. */
	public static final JAXBContext CONTEXT;
	static {
		try {
			CONTEXT = JAXBContext.newInstance(IngestMessage.class);
		} catch (JAXBException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private IngestRecord ingestRecord;
	private MetaData metaData;
	private ProcessingInfo processingInfo;

	public IngestRecord getIngestRecord() {
		return ingestRecord;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public ProcessingInfo getProcessingInfo() {
		return processingInfo;
	}

	public String toXML() {
		return XMLHelper.toXML(CONTEXT, this);
	}
}
