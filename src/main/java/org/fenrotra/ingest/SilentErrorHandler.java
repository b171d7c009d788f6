package org.fenrotra.ingest;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reports nothing: warnings are ignored, and errors are rethrown so that the parse stops and the
 * caller sees the document as not well-formed.
 */
public class SilentErrorHandler implements ErrorHandler {

	public void warning(SAXParseException e) throws SAXException {
	}

	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}
}
