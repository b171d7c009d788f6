package org.fenrotra.ingest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Logs each problem with its position in the document; errors are then rethrown so that the parse
 * stops and the caller sees the document as not well-formed.
 */
public class SimpleErrorHandler implements ErrorHandler {
	private static final Logger LOG = LoggerFactory.getLogger(SimpleErrorHandler.class);

	public void warning(SAXParseException e) throws SAXException {
		LOG.warn(describe(e));
	}

	public void error(SAXParseException e) throws SAXException {
		LOG.error(describe(e));
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		LOG.error(describe(e));
		throw e;
	}

	private static String describe(SAXParseException e) {
		return e.getSystemId() + " line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
	}
}
