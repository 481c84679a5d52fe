/*
 * Runs XSLT transformations through a JAXP TransformerFactory that is created on the first
 * transform call and then reused. The instance registers itself as the factory's ErrorListener, so
 * stylesheet problems land in the message field. warning and error overwrite that field, while
 * fatalError fills it only when it is empty. Transform failures are rethrown, with wrapped causes
 * folded into a plain Exception's text. convertXmlText is a standalone helper that turns a few
 * entity strings back into characters.
 */
package com.zensaza.xml;

import com.zensaza.util.Util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XSLTtransformer implements ErrorListener {
    private Document document;

    /**
     * Empty means no listener message is recorded yet; fatalError relies on this to keep only the
     * first report.
     */
    private String message = "";

    private TransformerFactory tFactory;

    private MyErrorHandler errorHandler;

    private void initFactory() throws Exception {

        try {
            errorHandler = null;

            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            errorHandler = new MyErrorHandler();
            builder.setErrorHandler(errorHandler);
            tFactory = TransformerFactory.newInstance();
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // Per JAXP, the factory's listener covers processing of the stylesheet, not the
            // transformation itself.
            tFactory.setErrorListener(this);
        } catch (ParserConfigurationException pce) {
            System.out.println(pce.getMessage());
            throw pce;
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
            throw ioe;
        } catch (SAXException sxe) {
            Exception x = sxe;
            if (sxe.getException() != null) {
                x = sxe.getException();
            }
            message += x.getMessage();
            message += errorHandler.getMessage();
            throw new Exception(message);
        }
    }

    /*----------------------------------------------------------------*/
    /* Transform the XML reader using the stylesheet reader           */
    /*----------------------------------------------------------------*/
    public void transform(Reader xmlSource, Reader stylesheet,
            Writer writer) throws Exception {
        // Wraps both readers as stream sources and the writer as a stream result, then delegates.
        Source inputSource = new StreamSource(xmlSource);
        Source inputSource2 = new StreamSource(stylesheet);
        Result result = new StreamResult(writer);
        transform(inputSource, inputSource2, result);
    }

    /*----------------------------------------------------------------*/
    /* Transform xmlSource using the stylesheet source                */
    /*----------------------------------------------------------------*/
    public void transform(Source xmlSource, Source styleSource, Result result)
            throws Exception {
        // This local shadows the field, so failure text built here never reaches getMessage.
        String message = "";
        if (tFactory == null) initFactory();
        try {
            // The stylesheet is compiled again on every call; nothing compiled is kept between
            // calls.
            Transformer transformer = tFactory.newTransformer(styleSource);
            transformer.transform(xmlSource, result);
        } catch (TransformerConfigurationException tce) {
            message += "\n** Transformer Factory error";
            message += "   " + tce.getMessage();
            Throwable x = tce;

            // Use the contained exception, if any

            if (tce.getException() != null) {
                x = tce.getException();
                message += x.getMessage();
                throw new Exception(message);
            } else throw tce;
        } catch (TransformerException te) {
            message += "\n** Transformation error";
            message += "   " + te.getMessage();
            Throwable x = te;

            if (te.getException() != null) {
                x = te.getException();
                message += x.getMessage();
                throw new Exception(message);
            } else throw te;
        }
    }

    /*----------------------------------------------------------*/
    /* Convert special character strings to corresponding
     */
    /* characters
     */
    /*----------------------------------------------------------*/

    public static String convertXmlText(String text) {
        // Replacements run in this order, with &amp; near the end, so double-escaped text is
        // unescaped only once: &amp;lt; has no &lt; to match at the earlier steps and ends as
        // &lt;, not <.
        text = Util.replace(text, "&#60;", "<");
        text = Util.replace(text, "&#62;", ">");
        text = Util.replace(text, "&lt;", "<");
        text = Util.replace(text, "&gt;", ">");
        text = Util.replace(text, "&amp;", "&");
        text = Util.replace(text, "&68;", "&");

        return text;
    }

    public void warning(TransformerException transformerException) throws TransformerException {
        message = "****WARNING*****\n ";
        processException(transformerException);
    }

    public void error(TransformerException transformerException) throws TransformerException {
        message = "***ERROR*****\n ";
        processException(transformerException);
    }

    /**
     * Once a warning or error has set message, this method records nothing.
     */
    public void fatalError(TransformerException transformerException) throws TransformerException {

        // Don't accumulate fatal error messages from subsequent
        // fatal errors from previous errors

        if (message.length() == 0) {
            message = "*** FATAL ERROR*****\n ";
            processException(transformerException);
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String string) {
        message = string;
    }

    /**
     * Appends the message with its location, then the cause's toString on its own line when there
     * is a cause.
     */
    private void processException(TransformerException transformerException) {
        if (transformerException.getMessageAndLocation() != null) {
            message += transformerException.getMessageAndLocation();

        }

        transformerException.getLocator();

        Throwable thrw = transformerException.getCause();

        if (thrw != null) {
            message += thrw.toString() + "\n";
        }

    }
}
