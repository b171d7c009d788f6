/*
 * All three entry points wrap their input as a StreamSource and pass it to one unmarshal step that
 * uses the shared IngestMessage context.
 */
package org.fenrotra.ingest.utils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.bind.JAXBException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.fenrotra.ingest.message.IngestMessage;

/**
 * Reads an ingest message document. A document that can't be read as one throws the unchecked
 * IllegalArgumentException.
 */
public final class MessageBuilder {

	private MessageBuilder() {}

	public static IngestMessage buildMessage(String xml) {
		return unmarshal(new StreamSource(new StringReader(xml)));
	}

	public static IngestMessage buildMessage(byte[] xml) {
		return buildMessage(new ByteArrayInputStream(xml));
	}

	public static IngestMessage buildMessage(ByteArrayInputStream xml) {
		return unmarshal(new StreamSource(xml));
	}

	private static IngestMessage unmarshal(Source source) {
		try {
			// Creates a fresh unmarshaller on each call, because the shared context may be used by
			// many threads but an unmarshaller is not thread-safe.
			return (IngestMessage) IngestMessage.CONTEXT.createUnmarshaller().unmarshal(source);
		} catch (JAXBException | ClassCastException e) {
			throw new IllegalArgumentException("Not an ingest message", e);
		}
	}
}
