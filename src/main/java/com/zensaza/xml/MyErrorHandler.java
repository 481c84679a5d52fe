/*
 * Collects SAX parser warnings, errors and fatal errors as formatted text and echoes each one to
 * standard output. DefaultHandler's behaviour is kept, so warnings and errors let parsing continue
 * and only fatal errors throw.
 */
package com.zensaza.xml;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MyErrorHandler extends DefaultHandler {
	private String message = ""; // init to empty indicates no message yet
	private InputSource inputSource;

	public MyErrorHandler(InputSource inputSource) throws Exception {
		this.inputSource = inputSource;
	}
	public MyErrorHandler() throws Exception {
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		message+=getSAXParseExceptionMessage(exception,"PARSER FATAL ERROR\n");
		super.fatalError(exception);
	}

	public void error(SAXParseException exception) throws SAXException {
		message+=getSAXParseExceptionMessage(exception,"PARSER ERROR \n");
		super.error(exception);
	}

	public void warning(SAXParseException err) throws SAXException {
		message+=getSAXParseExceptionMessage(err,"PARSER WARNING \n");
		super.warning(err);
	}

	/**
	 * Builds a block with the header from m, the line and column (-1 when unknown), the system id,
	 * the parser message and the wrapped exception's message.
	 */
	private String getSAXParseExceptionMessage(SAXParseException e, String m) {
		// Line and column numbers count from 1 and
		// -1 if not available
		m = "\n** " + m + " line " + e.getLineNumber() + ",column "
				+ e.getColumnNumber() + ", uri " + e.getSystemId();
		m += "\n" + e.getMessage();

		Exception inner = e.getException(); // inner exception is next error uptream
		if (inner != null) {
			m += "\n" + inner.getMessage();
		}

		System.out.println(m);
		return m;
	}

	/**
	 * Returns null when nothing was reported, whereas getMessage returns the empty string in that
	 * case.
	 */
	public String getParseMessages() {
		if (message.length() == 0)return null;
		return message;
	}

    public String getMessage() {
        return message;
    }

}
