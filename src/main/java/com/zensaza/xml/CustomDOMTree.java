/*
 * Holds a W3C DOM tree together with its root element, the grammar (MySchema) the document points
 * to, and the URL it was read from. The constructors and parse methods build the tree with a
 * namespace-aware parser, then loadSchema looks for a grammar location on the root element or in
 * the doctype and resolves relative names against url. Searches walk the tree through
 * recursiveGetElements, matching tag names and optionally an attribute value, limited by a depth
 * counter. Edit helpers append, insert and remove nodes. getXmlText and save serialize through
 * cached Transformers and write the grammar reference as a doctype or as schema-location
 * attributes.
 */
package com.zensaza.xml;

import com.zensaza.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The state is mutable: each parse replaces document, rootElement and errorHandler, and replaces
 * schema only when a grammar is found. Most public methods synchronize on the instance, but the
 * static helpers and several getters do not.
 */
public class CustomDOMTree {

	/**
	 * Shared by all instances. Every debug call is wrapped in isDebugEnabled, so the concatenated
	 * messages are built only when debug logging is on.
	 */
	private static final Logger logger = Logger.getLogger(CustomDOMTree.class);

	/** Grammar (XML Schema or DTD) of the document */
	protected MySchema            schema;

	/**
	 * The tree every query and edit works on. Each successful parse and each initTree call
	 * replaces it as a whole.
	 */
	protected Document            document;

	/**
	 * Default start for searches and default parent for addElement, addNode and getIndexOfChild
	 * when they are given null. parse and setRootElement keep it in step with document.
	 */
	protected Element             rootElement;

	private int                   GET_FIRST_MODE = 1;

	/** Match elements by tag name and attribute value */
	private int                   GET_ALL_MODE   = 0;

	/** Match elements by tag name only */
	private int                   GET_BY_TYPE    = 2;

	/**
	 * Defaults to false and is changed only by setIgnoreCase. When true, both recursive searches
	 * compare tag names and attribute values with equalsIgnoreCase.
	 */
	protected boolean             ignoreCase;

	/**
	 * Replaced on every parse and parseXmlFragment call, so getParseMessages reports on the most
	 * recent one. It is null until one of those calls has run.
	 */
	private MyErrorHandler        errorHandler;

	private EntityResolver        entityResolver = new DefaultHandler();

	/**
	 * Created once per instance. It is used lazily to build transformer and transformer2.
	 */
	private TransformerFactory    tFactory       = TransformerFactory.newInstance();

	/**
	 * Serializer for getXmlText. It is created on first use, and its output properties are reset
	 * on each call.
	 */
	private Transformer           transformer;

	/**
	 * Serializer for save only. Properties set on it, including a doctype system id, stay in place
	 * for later saves.
	 */
	private Transformer           transformer2;

	private String                message        = "";

	/**
	 * Base for resolving relative grammar names in getAbsolutePath and in getXmlText. It is also
	 * the target of save(null). It stays null after the no-argument constructor until setUrl or a
	 * parse that takes a File or URL.
	 */
	protected URL                 url;

	protected File                dir;

	/**
	 * Static, so it applies to every instance; it is read at the start of each parse. When true,
	 * the parser turns CDATA sections into text nodes merged with the adjacent text.
	 */
	public static boolean         COALESCING     = true;

	/**
	 * Builds an empty document with no grammar, url or error handler. parse, initTree or
	 * setRootElement are expected to follow.
	 */
	public CustomDOMTree() throws Exception
	{
		document = getNewDocument();
		// The element is created by this document but never appended. The document has no root
		// node until setRootElement is called, and searches with a null root start from this
		// detached element.
		rootElement = createElement("aa");
	}

	/**
	 * @param file
	 * @throws Exception
	 */
	public CustomDOMTree(File file) throws Exception
	{
		// Parses with the flag set to false.
		this(file, false);
	}

	/**
	 * @param file
	 * @param b
	 * @throws Exception
	 */
	public CustomDOMTree(File file, boolean b) throws Exception
	{
		// url is assigned before parse, because loadSchema, which parse runs, resolves relative
		// grammar names against it. Example: file /data/book.xml with schema "book.xsd" gives
		// file:/data/book.xsd.
		url = file.toURI().toURL();
		dir = new File(file.getParent());
		parse(new InputSource(file.toURI().toURL().toString()), b);
	}

	/**
	 * @param url
	 * @throws Exception
	 */
	public CustomDOMTree(URL url) throws Exception
	{
		this(url, false);
	}

	/**
	 * @param url
	 * @param b
	 * @throws Exception
	 */
	public CustomDOMTree(URL url, boolean b) throws Exception
	{
		// Assigned before parsing for the same reason: loadSchema needs it to resolve a relative
		// grammar location.
		this.url = url;
		parse(new InputSource(url.toString()), b);
	}

	/**
	 * @param is
	 * @param b
	 * @throws Exception
	 */
	public CustomDOMTree(InputStream is, boolean b) throws Exception
	{
		this.url = new File("").getAbsoluteFile().toURI().toURL(); // a stream has no place: relative names are in the working directory
		parse(new InputSource(is), b);
	}

	/**
	 * @param schemaUrl
	 * @throws Exception
	 */
	public void initTree(URL schemaUrl) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("initTree(schemaUrl = " + schemaUrl + ") - start");
		}

		// Starts a fresh empty document with the grammar from schemaUrl. rootElement still refers
		// to the previous tree's root until setRootElement is called.
		document = getNewDocument();
		schema = new MySchema(schemaUrl);

		if (logger.isDebugEnabled())
		{
			logger.debug("initTree() - end");
		}
	}

	/**
	 * @param type
	 */
	public void setRootElement(String type)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setRootElement(type = " + type + ") - start");
		}

		// Removes the document's first child, which on a tree from getNewDocument or
		// setRootElement is the previous root. This lets the new element be appended as the only
		// element child.
		if (document.getFirstChild() != null)
		{
			document.removeChild(document.getFirstChild());
		}

		// Created through document, so the new root belongs to this tree.
		rootElement = createElement(type);
		document.appendChild(rootElement);

		if (logger.isDebugEnabled())
		{
			logger.debug("setRootElement() - end");
		}
	}

	/**
	 * @param element
	 */
	public void setRootElement(Element element)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setRootElement(element = " + element + ") - start");
		}

		if (document.getFirstChild() != null)
		{
			document.removeChild(document.getFirstChild());
		}

		// The element must belong to this document, for example from createElement or
		// parseXmlFragment. Otherwise DOM rejects appendChild with WRONG_DOCUMENT_ERR.
		document.appendChild(element);
		rootElement = element;

		if (logger.isDebugEnabled())
		{
			logger.debug("setRootElement() - end");
		}
	}

	/**
	 * @param File  xmlFile
	 * @param boolean validate
	 * @exception Exception
	 */
	public void parse(File xmlFile, boolean validate) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("parse(file = " + xmlFile + ", validate = " + validate + ") - start");
		}

		// Records the location first so that loadSchema, run inside parse, resolves relative
		// grammar names against the file's directory.
		url = xmlFile.toURI().toURL();
		dir = new File(xmlFile.getParent());
		parse(new InputSource(xmlFile.toURI().toURL().toString()), validate);

		if (logger.isDebugEnabled())
		{
			logger.debug("parse() - end");
		}
	}

	/**
	 * @param URL     url
	 * @param boolean validate
	 * @exception Exception
	 */
	public void parse(URL url, boolean validate) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("parse(url = " + url + ", validate = " + validate + ") - start");
		}

		// Same order as the File variant: the base URL must be set before parsing.
		this.url = url;
		parse(new InputSource(url.toString()), validate);

		if (logger.isDebugEnabled())
		{
			logger.debug("parse() - end");
		}
	}

	/**
	 * @param InputSource inputSource
	 * @param boolean     validate
	 * @exception Exception
	 */
	public synchronized void parse(InputSource inputSource, boolean validate) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("parse(inputSource = " + inputSource + ", validate = " + validate + ") - start");
		}

		try
		{
			// Builds a new factory on every call, so a change to COALESCING takes effect on the
			// next parse. Entity references are expanded into their content instead of staying as
			// reference nodes.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setIgnoringElementContentWhitespace(true);
			dbf.setValidating(false);
			dbf.setCoalescing(CustomDOMTree.COALESCING);
			dbf.setExpandEntityReferences(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// A new handler bound to this source. It is installed before parsing, so it replaces
			// the old one even when the parse then fails.
			errorHandler = new MyErrorHandler(inputSource);
			db.setErrorHandler(errorHandler);
			// If this throws, document, rootElement and schema keep their previous values.
			document = db.parse(inputSource);
			// rootElement must be set before loadSchema, which reads the grammar attributes from
			// it.
			rootElement = document.getDocumentElement();

			loadSchema();
		}
		catch (SAXParseException e)
		{
			logger.error("parse(InputSource, boolean)", e);

			String message = "\n** Parsing error, line " + e.getLineNumber() + ", uri " + e.getSystemId();
			Exception e2 = e.getException();

			if (e2 != null)
			{
				message += ("\n" + e2.toString());
			}

			System.out.println(message);
			System.out.println("   " + e.getMessage());
			// Callers get a plain Exception whose message is the parser text followed by that
			// location.
			throw new Exception(e.getMessage() + message);
		}
		catch (Exception e)
		{
			// Other failures are logged, printed and rethrown as a new Exception that carries only
			// the original's text, not its cause.
			logger.error("parse(InputSource, boolean)", e);

			System.out.println(e.toString());
			throw new Exception(e.toString());
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("parse() - end");
		}
	}

	/**
	 * Method getNewDocument.
	 * @return Document
	 * @throws Exception
	 */
	public static Document getNewDocument() throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getNewDocument() - start");
		}

		// Uses default factory settings, not the namespace-aware, coalescing setup of parse. The
		// returned document has no children.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document returnDocument = db.newDocument();

		if (logger.isDebugEnabled())
		{
			logger.debug("getNewDocument() - end - return value = " + returnDocument);
		}
		return returnDocument;
	}

	/**
	 * Method getAbsolutePath.
	 * @param fName
	 * @return String
	 */
	private String getAbsolutePath(String fName)
	{

		// A name containing ":/" is taken as already absolute. Anything else replaces the last
		// path segment of url. Example: url file:/data/doc.xml and "types.xsd" give
		// file:/data/types.xsd. url must be non-null on this path.
		if (fName.indexOf(":/") < 0)
		{

			String u = url.toString();
			u = u.substring(0, u.lastIndexOf('/'));
			fName = u + "/" + fName;
		}
		return fName;
	}

	/**
	 * Method loadSchema.
	 * @throws Exception
	 */
	private void loadSchema() throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("loadSchema() - start");
		}

		String schemaUrl;
		// DOM getAttribute matches on the qualified name, so the attribute is found only when it
		// is written with the prefix "xsi". When it is missing the result is an empty string.
		schemaUrl = rootElement.getAttribute("xsi:noNamespaceSchemaLocation");

		// noNamespaceSchemaLocation wins over schemaLocation, which wins over a doctype.
		if ((schemaUrl != null) && (schemaUrl.length() > 0))
		{
			schemaUrl = getAbsolutePath(schemaUrl);
			schema = new MySchema(schemaUrl);

			return;
		}

		schemaUrl = rootElement.getAttribute("xsi:schemaLocation");

		if ((schemaUrl != null) && (schemaUrl.length() > 0))
		{
			// schemaLocation holds whitespace-separated namespace and location pairs, and only the
			// last token is loaded. Example: "urn:a a.xsd urn:b b.xsd" loads b.xsd.
			String[] namespaceAndLocation = schemaUrl.trim().split("\\s+");
			schema = new MySchema(getAbsolutePath(namespaceAndLocation[namespaceAndLocation.length - 1]));

			return;
		}

		// no attributes , let look into doctype

		DocumentType docType = document.getDoctype();

		// Without grammar attributes or a doctype, schema is left as it was, so a re-parse can
		// keep the grammar from an earlier document.
		if (docType == null)
		{
			return;
		} //no doctype declaration

		String systemId = docType.getSystemId();

		// Only a system id containing ".dtd" is loaded. Any other doctype leaves schema unchanged.
		if ((systemId != null) && (systemId.indexOf(".dtd") > -1))
		{
			systemId = getAbsolutePath(systemId);

			// grammar with dtd
			schema = new MySchema(systemId);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("loadSchema() - end");
		}
	}

	/**
	 * @param type
	 * @param parent
	 */
	public synchronized int getNumOfChildren(String type, Element parent)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getNumOfChildren(type = " + type + ", parent = " + parent + ") - start");
		}

		// Counts direct element children only, with case-sensitive tag comparison whatever
		// ignoreCase says. A null type counts every element child. Example: children <a/>, text,
		// <b/>, <a/> with type "a" give 2.
		int n = 0;
		NodeList nl = parent.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) nl.item(i);

				if ((type == null) || (e.getTagName().equals(type)))
				{
					n++;
				}
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("getNumOfChildren() - end - return value = " + n);
		}
		return n;
	}

	/**
	 * @param type
	 * @param rootElement
	 * @return all elements with tag type
	 */
	public List getElements(String type, Element rootElement)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getElements(type = " + type + ", rootElement = " + rootElement + ") - start");
		}

		// -2 becomes -1 after the +1 in the depth overload. A negative counter never reaches 0, so
		// the whole subtree is searched.
		List returnList = getElements(type, rootElement, -2);
		if (logger.isDebugEnabled())
		{
			logger.debug("getElements() - end - return value = " + returnList);
		}
		return returnList;
	}

	/**
	 * @param type
	 * @param rootElement
	 * @param deep
	 * @return all elements with tag type
	 */
	public List getElements(String type, Element rootElement, int deep)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getElements(type = " + type + ", rootElement = " + rootElement + ", deep = " + deep
					+ ") - start");
		}

		List elements = new ArrayList();

		if (rootElement == null)
		{
			rootElement = this.rootElement;
		}
		// The +1 lets the counter include the start element's own level. deep 0 examines only
		// rootElement, deep 1 adds its children, and so on. The start element itself is returned
		// if its tag matches.
		recursiveGetElements(elements, type, null, null, rootElement, GET_BY_TYPE, false, deep + 1);

		if (logger.isDebugEnabled())
		{
			logger.debug("getElements() - end - return value = " + elements);
		}
		return elements;
	}

	/**
	 * @param rootElement
	 * @return all child elements
	 */
	public synchronized List getAllElements(Element rootElement)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getAllElements(rootElement = " + rootElement + ") - start");
		}

		if (rootElement == null)
		{
			rootElement = this.rootElement;
		}

		List elements = new ArrayList();

		// Only direct element children, in document order; text and comments are skipped.
		NodeList nl = rootElement.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) nl.item(i);

				elements.add(e);
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("getAllElements() - end - return value = " + elements);
		}
		return elements;
	}

	/**
	 * @param type
	 * @param attribute
	 * @param value
	 * @param rootElement
	 * @return if not null, all elements with tag type and attribute = value
	 */
	public List getElements(String type, String attribute, String value, Element rootElement)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getElements(type = " + type + ", attribute = " + attribute + ", value = " + value
					+ ", rootElement = " + rootElement + ") - start");
		}

		List returnList = getElements(type, attribute, value, rootElement, -2);
		if (logger.isDebugEnabled())
		{
			logger.debug("getElements() - end - return value = " + returnList);
		}
		return returnList;
	}

	/**
	 * @param types
	 * @param attribute
	 * @param values
	 * @param rootElement
	 * @return if not null, all elements with one of the tag types and attribute = one of the values
	 */
	public List getElements(String[] types, String attribute, String[] values, Element rootElement)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getElements(types = " + types + ", attribute = " + attribute + ", values = " + values
					+ ", rootElement = " + rootElement + ") - start");
		}

		List elements = new ArrayList();
		if (rootElement == null)
		{
			rootElement = this.rootElement;
		}

		// A null attribute selects tag-only matching. Otherwise an element must match one of the
		// types and also one of the values.
		int mode = (attribute == null ? GET_BY_TYPE : GET_ALL_MODE);
		// -2 is passed directly, which is still negative and so searches without a depth limit.
		recursiveGetElements(elements, types, attribute, values, rootElement, mode, false, -2);

		if (logger.isDebugEnabled())
		{
			logger.debug("getElements() - end - return value = " + elements);
		}
		return elements;
	}

	/**
	 * @param type
	 * @param attribute
	 * @param value
	 * @param rootElement
	 * @return if not null, all elements with tag type and attribute = value
	 */
	public synchronized List getElements(String type, String attribute, String value, Element rootElement, int deep)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getElements(type = " + type + ", attribute = " + attribute + ", value = " + value
					+ ", rootElement = " + rootElement + ", deep = " + deep + ") - start");
		}

		List elements = new ArrayList();

		if (rootElement == null)
		{
			rootElement = this.rootElement;
		}

		// The mode follows the attribute argument. With an attribute, an element needs both a
		// matching tag and a matching value.
		int mode = (attribute == null ? GET_BY_TYPE : GET_ALL_MODE);
		recursiveGetElements(elements, type, attribute, value, rootElement, mode, false, deep + 1);

		if (logger.isDebugEnabled())
		{
			logger.debug("getElements() - end - return value = " + elements);
		}
		return elements;
	}

	/**
	 * @param type
	 * @param attribute
	 * @param value
	 * @param rootElement
	 * @return if not null, first element with tag type
	 */
	public Element getFirstElement(String type, String attribute, String value, Element rootElement)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement(type = " + type + ", attribute = " + attribute + ", value = " + value
					+ ", rootElement = " + rootElement + ") - start");
		}

		Element returnElement = getFirstElement(type, attribute, value, rootElement, -2);
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement() - end - return value = " + returnElement);
		}
		return returnElement;
	}

	/**
	 * @param types
	 * @param attribute
	 * @param values
	 * @param rootElement
	 * @return if not null, first element with one of the tag types
	 */
	public Element getFirstElement(String[] types, String attribute, String[] values, Element rootElement)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement(types = " + types + ", attribute = " + attribute + ", values = " + values
					+ ", rootElement = " + rootElement + ") - start");
		}

		List elements = new ArrayList();
		if (rootElement == null)
		{
			rootElement = this.rootElement;
		}

		int mode = (attribute == null ? GET_BY_TYPE : GET_ALL_MODE);
		// stopAtFirstFit ends only the call that matched, because callers ignore the returned
		// flag. The walk goes on through later siblings, but element 0 is still the first match in
		// document order.
		recursiveGetElements(elements, types, attribute, values, rootElement, mode, true, -2);

		if (elements.size() == 0)
		{
			// No element matched anywhere in the searched subtree.
			return null;
		}

		Element returnElement = (Element) elements.get(0);
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement() - end - return value = " + returnElement);
		}
		return returnElement;
	}

	/**
	 * @param type
	 * @param attribute
	 * @param value
	 * @param rootElement
	 * @return if not null, first element with tag type
	 */
	public Element getFirstElement(String type, String attribute, String value, Element rootElement, int deep)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement(type = " + type + ", attribute = " + attribute + ", value = " + value
					+ ", rootElement = " + rootElement + ", deep = " + deep + ") - start");
		}

		List elements = new ArrayList();

		if (rootElement == null)
		{
			rootElement = this.rootElement;
		}

		int mode = (attribute == null ? GET_BY_TYPE : GET_ALL_MODE);

		// Depth works as in getElements: deep 0 tests only the start element.
		recursiveGetElements(elements, type, attribute, value, rootElement, mode, true, deep + 1);
		if (elements.size() == 0)
		{
			return null;
		}

		Element returnElement = (Element) elements.get(0);
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement() - end - return value = " + returnElement);
		}
		return returnElement;
	}

	/**
	 * @param type
	 * @param rootElement
	 * @return if not null, first element with tag type
	 */
	public Element getFirstElement(String type, Element rootElement)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement(type = " + type + ", rootElement = " + rootElement + ") - start");
		}

		Element returnElement = getFirstElement(type, rootElement, -2);
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement() - end - return value = " + returnElement);
		}
		return returnElement;
	}

	/**
	 * @param type
	 * @param rootElement
	 * @return if not null, first element with tag type
	 */
	public synchronized Element getFirstElement(String type, Element rootElement, int deep)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement(type = " + type + ", rootElement = " + rootElement + ", deep = " + deep
					+ ") - start");
		}

		List elements = new ArrayList();

		if (rootElement == null)
		{
			rootElement = this.rootElement;
		}

		// The start element counts as a candidate, so getFirstElement("a", someA, …) returns someA
		// itself.
		recursiveGetElements(elements, type, null, null, rootElement, GET_BY_TYPE, true, deep + 1);
		if (elements.size() == 0)
		{
			return null;
		}

		Element returnElement = (Element) elements.get(0);
		if (logger.isDebugEnabled())
		{
			logger.debug("getFirstElement() - end - return value = " + returnElement);
		}
		return returnElement;
	}

	/**
	 * @param child
	 * @return parent of child element
	 */
	public static synchronized Element getParentElement(Element child)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getParentElement(element = " + child + ") - start");
		}

		// The element itself comes back both for a document root and for a detached element whose
		// parent is null. Callers tell "no parent" apart only by comparing the result with child.
		Node parent = child.getParentNode();

		if (parent instanceof Document)
		{
			return child;
		}

		if (parent instanceof Element)
		{
			return (Element) parent;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("getParentElement() - end - return value = " + child);
		}
		return child;
	}

	/**
	 * @param elements
	 * @param type
	 * @param attribute
	 * @param value
	 * @param rootElem
	 * @param mode
	 * @param stopAtFirstFit
	 * @return boolean all elements with tag type and attribute = value
	 */
	private synchronized boolean recursiveGetElements(List elements, String type, String attribute, String value,
			Element rootElem, int mode, boolean stopAtFirstFit, int deep)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("recursiveGetElements(elements = " + elements + ", type = " + type + ", attribute = "
					+ attribute + ", value = " + value + ", parentElement = " + rootElem + ", mode = " + mode
					+ ", stopAtFirstFit = " + stopAtFirstFit + ", deep = " + deep + ") - start");
		}

		// Holds the Document's monitor during the walk as well as the instance lock taken by
		// synchronized.
		synchronized (document)
		{
			// 0 means the depth allowance is used up. A negative value means unlimited and is
			// never decremented.
			if (deep == 0)
			{
				return true;
			}
			if (deep >= 0)
			{
				deep--;
			}
			// A null type never matches, since equals and equalsIgnoreCase both return false for
			// null.
			if (ignoreCase ?

			rootElem.getTagName().equalsIgnoreCase(type)

					: rootElem.getTagName().equals(type))
			{

				// Every caller shown passes GET_BY_TYPE exactly when attribute is null, so this
				// test passes on those paths.
				if (attribute == null)
				{
					if (mode == this.GET_BY_TYPE)
					{
						elements.add(rootElem);
						// Returning here skips the children, so no descendant of a first-fit match
						// is visited.
						if (stopAtFirstFit)
						{
							return true;
						}
					}
				}
				else
				{
					// DOM returns an empty string for a missing attribute. A value of "" therefore
					// matches elements that lack the attribute.
					String str = rootElem.getAttribute(attribute);

					if (str != null)
					{

						// Comparison is case-sensitive unless ignoreCase is set. A null value
						// never matches.
						if ((!str.equals("*") && !ignoreCase) ? str.equals(value) : str.equalsIgnoreCase(value))
						{
							elements.add(rootElem);
							if (stopAtFirstFit)
							{
								return true;
							}
						}
					}
				}
			}
			NodeList nl = rootElem.getChildNodes();

			if (nl != null)
			{
				// The children are copied into a list first, so the loop below walks a fixed
				// snapshot rather than the live NodeList.
				ArrayList al = new ArrayList();
				synchronized (nl)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						al.add(nl.item(i));
					}
				}

				for (int i = 0; i < al.size(); i++)
				{
					Node node = (Node) al.get(i);

					if (node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element e = (Element) node;
						// The returned flag is ignored. After a first fit in one child, later
						// siblings are still searched.
						recursiveGetElements(elements, type, attribute, value, e, mode, stopAtFirstFit, deep);
					}
				}
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("recursiveGetElements() - end - return value = false");
		}
		return false;
	}

	/**
	 * @param elements
	 * @param types
	 * @param attribute
	 * @param values
	 * @param rootElem
	 * @param mode
	 * @param stopAtFirstFit
	 * @return boolean all elements with tag type and attribute = value
	 */
	private synchronized boolean recursiveGetElements(List elements, String[] types, String attribute, String[] values,
			Element rootElem, int mode, boolean stopAtFirstFit, int deep)
	{
		
		if (logger.isDebugEnabled())
		{
			logger.debug("recursiveGetElements(elements = " + elements + ", types = " + types + ", attribute = "
					+ attribute + ", values = " + values + ", parentElement = " + rootElem + ", mode = " + mode
					+ ", stopAtFirstFit = " + stopAtFirstFit + ", deep = " + deep + ") - start");
		}

		// Same depth rule as the single-type version, but this walk takes no lock on document and
		// iterates the live child list.
		if (deep == 0)
		{
			return true;
		}
		if (deep >= 0)
		{
			deep--;
		}

		// Each type is tried in turn. With stopAtFirstFit false, an element matching two entries
		// is added twice; types {"a","a"} list each <a> twice.
		for (int j = 0; j < types.length; j++)
		{
			String type = types[j];
			if (ignoreCase ?

			rootElem.getTagName().equalsIgnoreCase(type)

					: rootElem.getTagName().equals(type))
			{
				if (attribute == null)
				{
					if (mode == this.GET_BY_TYPE)
					{
						elements.add(rootElem);
						if (stopAtFirstFit)
						{
							return true;
						}
					}
				}
				else
				{
					String str = rootElem.getAttribute(attribute);

					// Each value is tried in turn, so repeated values in values add the same
					// element more than once.
					for (int k = 0; k < values.length; k++)
					{
						String value = values[k];

						if (str != null)
						{

							if ((!str.equals("*") && !ignoreCase) ? str.equals(value) : str.equalsIgnoreCase(value))
							{
								elements.add(rootElem);
								if (stopAtFirstFit)
								{
									return true;
								}
							}
						}
					}
				}
			}
		}
		NodeList nl = rootElem.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) nl.item(i);
				recursiveGetElements(elements, types, attribute, values, e, mode, stopAtFirstFit, deep);
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("recursiveGetElements() - end - return value = false");
		}
		return false;
	}

	/**
	 * @param child
	 * @param parent
	 */
	public synchronized void addElement(Element child, Element parent)
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("addElement(childElement = " + child + ", parentElement = " + parent + ") - start");
		}

		// A null parent means rootElement. DOM appendChild moves a child that already has a
		// parent, removing it from its old place.
		if (parent == null)
		{
			parent = rootElement;
		}
		parent.appendChild(child);

		if (logger.isDebugEnabled())
		{
			logger.debug("addElement() - end");
		}
	}

	/**
	 * @param node
	 * @param parentNode
	 */
	public synchronized void addNode(Node node, Node parentNode)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("addNode(childNode = " + node + ", parentNode = " + parentNode + ") - start");
		}

		// Same null rule as addElement, for any node type, such as text or comments.
		if (parentNode == null)
		{
			parentNode = rootElement;
		}
		parentNode.appendChild(node);

		if (logger.isDebugEnabled())
		{
			logger.debug("addNode() - end");
		}
	}

	/**
	 * @param child
	 * @param parent
	 * @param position
	 */
	public synchronized void insertElement(Element child, Element parent,
			int position)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("insertElement(child = " + child + ", parent = " + parent + ", position = " + position
					+ ") - start");
		}

		// position counts element children only, as insertNode explains.
		insertNode(child, parent, position);
		if (logger.isDebugEnabled())
		{
			logger.debug("insertElement() - end");
		}
	}

	/**
	 * @param child
	 * @param parent
	 * @param position
	 */
	public synchronized void insertNode(Node child, Node parent,
			int position)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("insertNode(child = " + child + ", parent = " + parent + ", position = " + position
					+ ") - start");
		}

		// position is a zero-based index among element children; text and comment nodes are not
		// counted. Example: children text, <a/>, comment, <b/> with position 1 insert before <b/>.
		NodeList nl = parent.getChildNodes();
		int p = -1;
		Node nextNode;

		for (int i = 0, n = nl.getLength(); i < n; i++)
		{
			Node node = nl.item(i);

			if (!(node instanceof Element))
			{
				continue;
			}

			p++;

			if (p == position)
			{
				if (i >= n)
				{
					break;
				}
				// The node at the requested element position. The child goes right before it,
				// after any text that precedes it.
				nextNode = nl.item(i);

				if (nextNode != null)
				{
					parent.insertBefore(child, nextNode);
					if (logger.isDebugEnabled())
					{
						logger.debug("insertNode() - end");
					}
					return;
				}
			}
		}
		// Reached when position is negative or not below the number of element children. The child
		// is then appended at the end.
		addNode(child, parent);

		if (logger.isDebugEnabled())
		{
			logger.debug("insertNode() - end");
		}
	}

	/**
	 * @param newElement
	 * @param brotherElement
	 */
	public synchronized void insertElementBefore(Element newElement, Element brotherElement)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("insertElementBefore(newElement = " + newElement + ", brotherElement = " + brotherElement
					+ ") - start");
		}

		// A null sibling makes this a no-op. A non-null sibling must have a parent, because
		// insertion goes through getParentNode.
		if (brotherElement == null)
		{
			return;

		}

		brotherElement.getParentNode().insertBefore(newElement, brotherElement);

		if (logger.isDebugEnabled())
		{
			logger.debug("insertElementBefore() - end");
		}
	}

	/**
	 * @param newNode
	 * @param brotherNode
	 */
	public synchronized void insertNodeBefore(Node newNode, Node brotherNode)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("insertNodeBefore(newNode = " + newNode + ", brotherNode = " + brotherNode + ") - start");
		}

		if (brotherNode == null)
		{
			return;

		}

		brotherNode.getParentNode().insertBefore(newNode, brotherNode);

		if (logger.isDebugEnabled())
		{
			logger.debug("insertNodeBefore() - end");
		}
	}

	/**
	 * @param type
	 * @param attribute
	 * @param value
	 * @param parent
	 */
	public void removeElement(String type, String attribute, String value, Element parent)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("removeElement(type = " + type + ", attribute = " + attribute + ", value = " + value
					+ ", parentElement = " + parent + ") - start");
		}

		// Searches parent and its whole subtree for the first match. A null parent makes the
		// search start at rootElement.
		Element e = getFirstElement(type, attribute, value, parent);

		if (e == null)
		{
			return;
		}

		try
		{
			// DOM removes only direct children. A deeper match raises NOT_FOUND_ERR, which is
			// caught and logged, leaving the tree unchanged.
			parent.removeChild(e);
		}
		catch (Exception ex)
		{
			logger.error("removeElement(String, String, String, Element)", ex);

		}

		if (logger.isDebugEnabled())
		{
			logger.debug("removeElement() - end");
		}
	}

	/**
	 * @param child
	 * @param parent
	 */
	public synchronized void removeElement(Element child, Element parent)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("removeElement(childElement = " + child + ", parentElement = " + parent + ") - start");
		}

		try
		{
			// Failures, such as child not being a child of parent, are logged and not thrown, so
			// callers cannot tell whether anything was removed.
			parent.removeChild(child);
		}
		catch (Exception e)
		{
			logger.error("removeElement(Element, Element)", e);

		}

		if (logger.isDebugEnabled())
		{
			logger.debug("removeElement() - end");
		}
	}

	/**
	 * @param childNode
	 * @param parentNode
	 */
	public synchronized void removeNode(Node childNode, Node parentNode)
	{

		if (logger.isDebugEnabled())
		{
			logger.debug("removeNode(childNode = " + childNode + ", parentNode = " + parentNode + ") - start");
		}

		try
		{
			// Same silent handling as removeElement: errors are only logged.
			parentNode.removeChild(childNode);
		}
		catch (Exception e)
		{
			logger.error("removeNode(Node, Node)", e);

		}

		if (logger.isDebugEnabled())
		{
			logger.debug("removeNode() - end");
		}
	}

	/**
	 * @param parentNode
	 */
	public synchronized void removeAllElements(Element parentNode)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("removeAllElements(parentNode = " + parentNode + ") - start");
		}

		// Make a collection of child nodes
		NodeList nl = parentNode.getChildNodes();
		int n = nl.getLength();
		// Only element children are collected, so text and comments under parentNode remain.
		// Removal order does not matter because every collected element goes.
		Set set = new HashSet();

		for (int i = 0; i < n; i++)
		{
			// nl changes after removeChild !
			Node child = nl.item(i);

			if (child instanceof Element)
			{
				set.add(child);
			}
		}

		Iterator it = set.iterator();
		while (it.hasNext())
		{
			try
			{
				parentNode.removeChild((Node) it.next());
			}
			catch (Exception ex)
			{
				logger.error("removeAllElements(Element)", ex);

			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("removeAllElements() - end");
		}
	}

	/**
	 * @param parentNode
	 * @return int
	 */
	public synchronized int getChildElementNum(Element parentNode)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getChildElementNum(parentNode = " + parentNode + ") - start");
		}

		// Same count as getNumOfChildren with a null type.
		int n = 0;
		NodeList nl = parentNode.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++)
		{
			Node child = nl.item(i);

			if (child instanceof Element)
			{
				n++;
			}
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("getChildElementNum() - end - return value = " + n);
		}

		return n;
	}

	/**
	 * @param str
	 * @return CDATASection
	 */
	public CDATASection createCDATASection(String str)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("createCDATASection(str = " + str + ") - start");
		}

		// Returns null rather than throwing when there is no document.
		if (document == null)
		{
			return null;
		}

		CDATASection returnCDATASection = document.createCDATASection(str);
		if (logger.isDebugEnabled())
		{
			logger.debug("createCDATASection() - end - return value = " + returnCDATASection);
		}

		return returnCDATASection;
	}

	/**
	 * @param str
	 * @return Text
	 */
	public Text createTextNode(String str)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("createCDATASection(str = " + str + ") - start");
		}

		if (document == null)
		{
			return null;
		}

		// The node is owned by document but not attached; it needs addNode or insertNode.
		Text textNode = document.createTextNode(str);
		if (logger.isDebugEnabled())
		{
			logger.debug("createCDATASection() - end - return value = " + textNode);
		}

		return textNode;
	}

	/**
	 * @param str
	 * @return Comment
	 */
	public Comment createComment(String str)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("createComment(str = " + str + ") - start");
		}

		if (document == null)
		{
			return null;
		}

		Comment returnComment = document.createComment(str);
		if (logger.isDebugEnabled())
		{
			logger.debug("createComment() - end - return value = " + returnComment);
		}

		return returnComment;
	}

	/**
	 * @param type
	 * @return Element
	 */
	public Element createElement(String type)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("createElement(tagName = " + type + ") - start");
		}

		if (document == null)
		{
			return null;
		}

		// Creates an element without a namespace. DOM throws INVALID_CHARACTER_ERR for an illegal
		// tag name.
		Element returnElement = document.createElement(type);
		if (logger.isDebugEnabled())
		{
			logger.debug("createElement() - end - return value = " + returnElement);
		}
		return returnElement;
	}

	/**
	 * @param b
	 */
	public void setIgnoreCase(boolean b)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setIgnoreCase(b = " + b + ") - start");
		}

		// Affects only searches started after this call.
		this.ignoreCase = b;

		if (logger.isDebugEnabled())
		{
			logger.debug("setIgnoreCase() - end");
		}
	}

	/**
	 * @param parent
	 * @param child
	 * @return index of child among the child nodes of parent, or -1
	 */
	public int getIndexOfChild(Element parent, Element child)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getIndexOfChild(parentElement = " + parent + ", ChildElement = " + child + ") - start");
		}

		if (parent == null)
		{
			parent = rootElement;
		}

		NodeList nl = parent.getChildNodes();

		// The index counts every child node, including text and comments. It is not the
		// element-only position that insertNode takes. Example: children text, <a/> give <a/>
		// index 1 here but position 0 there.
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element) node;

				if (e.equals(child))
				{
					return i;
				}
			}
		}
		int returnint = -1;
		if (logger.isDebugEnabled())
		{
			logger.debug("getIndexOfChild() - end - return value = " + returnint);
		}
		return returnint;
	}

	/**
	 * @param newUrl
	 * @exception Exception
	 */
	public synchronized void save(URL newUrl) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("save(url = " + newUrl + ") - start");
		}

		// Created on the first save and reused, so properties set in earlier calls carry over.
		if (transformer2 == null)
		{
			transformer2 = tFactory.newTransformer();
		}

		if (newUrl == null)
		{
			newUrl = url;
		}

		DOMSource source = new DOMSource(document);
		// Only the path part of the URL is used, with percent-escapes decoded. Example:
		// file:/data/out%20a.xml is written to /data/out a.xml.
		File f = new File(new URI(newUrl.toString()).getPath());

		if (!f.exists())
		{
			// The parent directory must already exist, or createNewFile throws IOException.
			f.createNewFile();
		}

		StreamResult result = new StreamResult(new URI(newUrl.toString()).getPath());

		if (schema != null)
		{
			String value = schema.getSchemaName();

			if ((value != null) && (value.length() > 0))
			{
				// A grammar name ending in "dtd" is written as the doctype system id. Otherwise
				// schema-location attributes are set on the root element.
				if (idDtdGrammar())
				{
					transformer2.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM, value);
				}
				else
				{
					// These attributes are written into the live tree, so they stay after the save
					// and appear in later serializations.
					rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
					rootElement.setAttribute("xsi:noNamespaceSchemaLocation", value);
				}
			}
		}

		// Output is indented XML marked standalone="no".
		transformer2.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
		transformer2.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
		transformer2.setOutputProperty(javax.xml.transform.OutputKeys.STANDALONE, "no");
		transformer2.transform(source, result);

		if (logger.isDebugEnabled())
		{
			logger.debug("save() - end");
		}
	}

	/**
	 * @return MySchema
	 */
	public MySchema getSchema()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getSchema() - start");
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("getSchema() - end - return value = " + schema);
		}
		return schema;
	}

	/**
	 * @return Document
	 */
	public Document getDocument()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getDocument() - start");
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("getDocument() - end - return value = " + document);
		}
		return document;
	}

	/**
	 * @return Element
	 */
	public Element getRootElement()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getRootElement() - start");
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("getRootElement() - end - return value = " + rootElement);
		}
		// May be a detached element after the no-argument constructor.
		return rootElement;
	}

	/**
	 * @return tag name followed by the name, type or first attribute value
	 */
	public static synchronized String getElementLabel(Element elem)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getElementLabel(element = " + elem + ") - start");
		}

		// The label is built as "tag : label". Example: <field type="int"/> gives "field : int",
		// and an element with no attributes gives "field : ".
		String type = elem.getTagName();

		String name = elem.getAttribute("name");
		if ((name == null) || name.equals(""))
		{
			name = elem.getAttribute("type");
		}

		if ((name == null) || name.equals(""))
		{
			NamedNodeMap attrs = elem.getAttributes();
			if (attrs.getLength() > 0)
			{
				// NamedNodeMap order is decided by the DOM implementation, so "first attribute"
				// need not be the first in the source text.
				name = ((Attr) attrs.item(0)).getValue();
			}
		}

		String returnString = (type + " : " + name);
		if (logger.isDebugEnabled())
		{
			logger.debug("getElementLabel() - end - return value = " + returnString);
		}
		return returnString;
	}

	/**
	 * @param type
	 * @param useNames
	 * @return with useNames, the first line of the schema's documentation of type when there is one; else type
	 */
	public String getElementLabel(String type, boolean useNames)
	{
		if (useNames && (schema != null))
		{
			// A throwaway element with this tag, never attached, is used only to look up schema
			// annotations. Example: documentation "Customer record\nHolds …" gives "Customer
			// record".
			String documentation = schema.getAnnotations(createElement(type)).trim();
			if (documentation.length() > 0)
			{
				return documentation.split("\n")[0].trim();
			}
		}
		return type;
	}

	/**
	 * @param element
	 * @return the uid attribute of element, given a new unique value first when it has none
	 */
	public static String getUid(Element element)
	{
		// Assigns a random UUID once and stores it on the element. Later calls return the same
		// value, and the attribute becomes part of the saved document.
		if (!element.hasAttribute("uid"))
		{
			element.setAttribute("uid", UUID.randomUUID().toString());
		}
		return element.getAttribute("uid");
	}

	/**
	 * Searches the whole subtree of rootElement (or of the tree's root when null) for elements of
	 * the given tag, and returns the first whose full text content, descendants' text included,
	 * equals content exactly. Example: <a>x<b>y</b></a> has content "xy". A null content returns
	 * null.
	 */
	public Element getFirstElementByContent(String type, String content, Element rootElement)
	{
		List elements = getElements(type, rootElement);
		for (Iterator iterator = elements.iterator(); iterator.hasNext();)
		{
			Element elt = (Element) iterator.next();
			String str = elt.getTextContent();
			if (content != null && content.equals(str))
			{
				return elt;
			}

		}
		return null;
	}

	/**
	 * @param InputSource inputSource
	 * @exception Exception
	 * @return InputSource
	 */

	private synchronized InputSource normalizeXML(InputSource inputSource) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("normalizeXML(inputSource = " + inputSource + ") - start");
		}

		if (inputSource == null)
		{
			return null;
		}

		Reader r;

		if (inputSource.getByteStream() != null)
		{
			r = new InputStreamReader(inputSource.getByteStream());
		}
		else
		{
			r = inputSource.getCharacterStream();
		}
		if (r == null)
		{
			return inputSource;
		}

		BufferedReader br = new BufferedReader(r);
		String line;
		StringBuffer sb = new StringBuffer();
		while ((line = br.readLine()) != null)
		{
			sb.append(line.trim());
		}

		inputSource = null;
		InputSource returnInputSource = new InputSource(new StringReader(sb.toString()));

		if (logger.isDebugEnabled())
		{
			logger.debug("normalizeXML() - end - return value = " + returnInputSource);
		}
		return returnInputSource;
	}

	/**
	 * Method getParseMessages. return error messages after a parsing
	 * 
	 * @return String
	 */
	public String getParseMessages()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getParseMessages() - start");
		}

		// Needs a prior parse or parseXmlFragment call, since errorHandler is null until then.
		String returnString = errorHandler.getParseMessages();
		if (logger.isDebugEnabled())
		{
			logger.debug("getParseMessages() - end - return value = " + returnString);
		}
		return returnString;
	}

	/**
	 * @param node
	 * @param wihtDocType
	 * @param absoluteURL
	 * @return String
	 */
	public String getXmlText(Node node, boolean wihtDocType, boolean absoluteURL)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getXmlText(node = " + node + ", wihtDocType = " + wihtDocType + ", absoluteURL = "
					+ absoluteURL + ") - start");
		}

		// Indentation is on by default.
		String returnString = getXmlText(node, wihtDocType, absoluteURL, true);
		if (logger.isDebugEnabled())
		{
			logger.debug("getXmlText() - end - return value = " + returnString);
		}
		return returnString;
	}

	/**
	 * @param node
	 * @param wihtDocType
	 * @param absoluteURL
	 * @param indent
	 * @return String
	 */
	public String getXmlText(Node node, boolean wihtDocType, boolean absoluteURL, boolean indent)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getXmlText(node = " + node + ", wihtDocType = " + wihtDocType + ", absoluteURL = "
					+ absoluteURL + ", indent = " + indent + ") - start");
		}

		try
		{
			if (transformer == null)
			{
				transformer = tFactory.newTransformer();
			}
			transformer.setOutputProperties(null); // no indent or doctype left from a former call

			if (wihtDocType && (schema != null))
			{
				String value = schema.getSchemaName();

				if ((value != null) && (value.length() > 0))
				{
					if (idDtdGrammar())
					{
						// A relative grammar name is made absolute against the directory of url.
						// Example: url file:/data/doc.xml and "doc.dtd" give file:/data/doc.dtd.
						// Without url, the schema's own URL is used.
						if (absoluteURL && (value.indexOf(":/") < 0))
						{

							if (url == null)
							{
								value = schema.getUrl().toString();
							}
							else
							{
								int p = url.toString().lastIndexOf("/");
								value = url.toString().substring(0, p + 1) + value;
							}

						}
						transformer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM, value);
					}
					else
					{
						// Set on the live root element even when node is some other node. The
						// attributes stay in the tree after this call.
						rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
						rootElement.setAttribute("xsi:noNamespaceSchemaLocation", value);
					}
				}
			}

			if (indent)
			{
				transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
			}
			transformer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");

			StringWriter sw = new StringWriter();
			DOMSource source = new DOMSource(node);
			StreamResult result = new StreamResult(sw);
			// Serializes only node and its descendants. A whole Document also gets its XML
			// declaration from the transformer.
			transformer.transform(source, result);

			String str = sw.toString();

			if (str.indexOf("<xsl:stylesheet") > -1) // XSL stylesheet: strip the CDATA markers
			{
				str = Util.replace(str, "<![CDATA", "");
				str = Util.replace(str, "]]" + ">", "");
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("getXmlText() - end - return value = " + str);
			}
			return str;
		}
		catch (Exception ex)
		{
			logger.error("getXmlText(Node, boolean, boolean, boolean)", ex);
			String returnString = ex.toString();
			if (logger.isDebugEnabled())
			{
				logger.debug("getXmlText() - end - return value = " + returnString);
			}
			return returnString;
		}
	}

	/**
	 * Method parseXmlFragment. parses a fragment and imports it into the document
	 * 
	 * @param xmlText
	 * @param validate
	 * @return Element, or null on error
	 * @throws Exception
	 */
	public Element parseXmlFragment(String xmlText, boolean validate) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("parseXmlFragment(xmlText = " + xmlText + ", validate = " + validate + ") - start");
		}

		String message = "";

		try
		{
			if (xmlText == null)
			{
				throw new Exception(" null xmlText");
			}

			// Unlike parse, this factory is not namespace-aware or coalescing. Validation follows
			// the argument.
			InputSource inputSource = new InputSource(new StringReader(xmlText));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(validate); // if true,need setErrorHandler
			// do not resolve external general entities in fragment text
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Replaces the tree's error handler, so getParseMessages then reports on this
			// fragment.
			errorHandler = new MyErrorHandler(inputSource);
			db.setErrorHandler(errorHandler);

			// The text must have exactly one root element. Two top-level elements fail to parse
			// and the method returns null.
			Document documentFrag = db.parse(inputSource);
			Element root = documentFrag.getDocumentElement();
			// A deep copy owned by this document but with no parent. The caller adds it, for
			// example with addElement.
			root = (Element) document.importNode(root, true);

			if (logger.isDebugEnabled())
			{
				logger.debug("parseXmlFragment() - end - return value = " + root);
			}

			return root;
		}
		catch (SAXParseException e)
		{
			logger.error("parseXmlFragment(String, boolean)", e);
			message += "\n** Parsing error, line " + e.getLineNumber() + ", uri " + e.getSystemId();
			Exception e2 = e.getException();
			if (e2 != null)
			{
				message += ("\n" + e2.toString());
			}

			// Errors are printed and logged but not rethrown. The only signal to the caller is the
			// null return.
			System.out.println(message);
			System.out.println("   " + e.getMessage());
		}
		catch (Exception e)
		{
			logger.error("parseXmlFragment(String, boolean)", e);
			message += ("\n" + e.toString());
			System.out.println(e.toString());
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("parseXmlFragment() - end - return value = " + (Element) null);
		}
		return null;
	}

	public int randomTest(int maxNodes)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("randomTest(totalNodes = " + maxNodes + ") - start");
		}

		// Requires a schema, since getChildren asks it which child types are allowed.
		Random random = new Random();
		int returnInt = getChildren(rootElement, random, maxNodes);
		if (logger.isDebugEnabled())
		{
			logger.debug("randomTest() - end - return value = " + returnInt);
		}
		return returnInt;
	}

	private int getChildren(Element father, Random random, int maxNodes)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getChildren(parent = " + father + ", random = " + random + ", totalNodes = " + maxNodes
					+ ") - start");
		}

		int returnint = 0;
		// Allowed child element types for father, taken from the grammar.
		List list = schema.getAlllowedChildElementTypes(father, null);

		// The child count is drawn from [0, size). With exactly one allowed type, n is always 0
		// and nothing is added.
		int n = (int) (random.nextDouble() * list.size());

		for (int i = 0; i < n; i++)
		{
			int p = (int) (random.nextDouble() * list.size());

			Element e = createElement((String) list.get(p));
			father.appendChild(e);
			returnint++;
			// The limit is checked against this call's own count, covering its subtrees, so it
			// bounds each subtree rather than the whole tree.
			if (returnint > maxNodes)
			{
				return returnint;
			}

			returnint += getChildren(e, random, maxNodes);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("getChildren() - end - return value = " + returnint);
		}
		return returnint;
	}

	public URL getUrl()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("getUrl() - start");
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("getUrl() - end - return value = " + url);
		}
		return url;
	}

	public void setUrl(URL url)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setUrl(url = " + url + ") - start");
		}

		// Changes where relative grammar names resolve and where save(null) writes. The document
		// is not re-read.
		this.url = url;

		if (logger.isDebugEnabled())
		{
			logger.debug("setUrl() - end");
		}
	}

	/**
	 * @return boolean
	 */
	public boolean idDtdGrammar()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("idDtdGrammar() - start");
		}

		if (schema == null)
		{
			return false;
		}
		String value = schema.getSchemaName();

		if (value == null)
		{
			return false;
		}

		// Case-insensitive suffix check. Example: "Book.DTD" gives true and "book.xsd" gives
		// false.
		boolean returnboolean = value.toLowerCase().endsWith("dtd");
		if (logger.isDebugEnabled())
		{
			logger.debug("idDtdGrammar() - end - return value = " + returnboolean);
		}
		return returnboolean;
	}

	public static void main(String[] args)
	{
		try
		{
			// Parses one fixed file and prints the stack trace on failure.
			new CustomDOMTree(
					new File(
							"\\\\fileserver.example\\share\\documents\\xml\\sample.xml"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
