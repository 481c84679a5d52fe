package com.zensaza.xml;

import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/** To convert DTD to XSD */
public class DTDtoSchema extends CustomDOMTree implements DeclHandler, LexicalHandler {

    /**
     * Occurrence indicators a DTD may put after a name or a group.
     */
    private String cardinalityStr = "+?*";
    private Map groups = new HashMap();
    private Map entities = new HashMap();
    private boolean mixedContent;
    private boolean PCDATAContent;
    /**
     * Text of the last DTD comment; the next declaration that calls setAnnotation takes it and
     * clears it.
     */
    private String currentComment;
    private int level;
    private int num; // only the first declared element gets a root xsd:element

    //*** Constructors

    public DTDtoSchema() throws Exception {
        // Every element created here uses the xsd: prefix, which is bound on this root.
        setRootElement("xsd:schema");
        rootElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
    }

    public DTDtoSchema(URL url) throws Exception {
        this();

        String xmlTxt = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n";
        // The parser loads the DTD through the DOCTYPE of this one-element document and reports
        // its declarations to this object. SAXParserFactory is non-validating by default, so the
        // root name need not be declared in the DTD.
        xmlTxt += "<!DOCTYPE webdatabase SYSTEM \"" + url + "\">";
        xmlTxt += "<webdatabase/>";

        try {
            SAXParserFactory fabrique = SAXParserFactory.newInstance();
            SAXParser parser = fabrique.newSAXParser();
// handlers for the DTD declarations
            parser.setProperty("http://xml.org/sax/properties/declaration-handler", this);
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);

            DefaultHandler handler = new DefaultHandler();

// a minimal document referencing the DTD is parsed so that its declarations are reported
            parser.parse(new InputSource(new StringReader(xmlTxt)), handler);
        } catch (Exception ex) {
            throw ex;
        }
    }

//***Method

    public void attributeDecl(String eName, String aName, String type, String valueDefault, String value) throws SAXException {
        try {
// get the corresponding complexType !!!
            Element declarationElement = getFirstElement("xsd:complexType", "name", eName, null);
            if (declarationElement == null) {
// declaration of an <anElement> as complexType
// only if not declared above.. declaration order can vary
            List list = getElements("xsd:element", "name", eName, null);
            Node node;
            ListIterator li = list.listIterator();
            while(li.hasNext()) {  // at low level
                node = (Node)li.next();
                if (node.getParentNode() == rootElement) {
// tranform the xsd:element in xsd:complexType
                    declarationElement = super.createElement("xsd:complexType");
                    declarationElement.setAttribute("name", eName);
                    declarationElement.setAttribute("type", ((Element)node).getAttribute("type"));
// transform annotations from node to <complexType>
    NodeList annotations = node.getChildNodes();
    while (annotations.getLength() > 0) { // the list is live: each append takes its first node away
        declarationElement.appendChild(annotations.item(0));
    }
                    rootElement.insertBefore(declarationElement, node);
                    rootElement.removeChild(node);
                    break;
                }
            }
        }
// not found : some complexType or element were not catched
            if (declarationElement == null) {
                // Thrown when the ATTLIST comes before its ELEMENT declaration or names an
                // undeclared element. The catch at the end of this method prints it, so only this
                // attribute is skipped and parsing goes on.
                throw new SAXException(" no element " + eName + " to handle attribute ");
            }
            Element complexTypeElement = declarationElement;

            Element attributeElement = createElement("xsd:attribute");
            complexTypeElement.appendChild(attributeElement);
            attributeElement.setAttribute("name", aName);
            // Every attribute gets type xsd:string, whatever its DTD type.
            attributeElement.setAttribute("type", "xsd:string");
// set as required ?
            if (valueDefault != null && valueDefault.equals("#REQUIRED")) {
                attributeElement.setAttribute("use", "required");
            }

// case of default
            if (value != null) {
                attributeElement.setAttribute("default", value);
            }

            if (type != null && type.indexOf("|") > -1) { // attribute is an enumeration
                Element simpleTypeElement = createElement("xsd:simpleType");
                attributeElement.appendChild(simpleTypeElement);
                Element restrictionElement = createElement("xsd:restriction");
                restrictionElement.setAttribute("base", "xsd:string");
                simpleTypeElement.appendChild(restrictionElement);
                // SAX reports an enumeration type as "(one|two)"; with these delimiters the tokens
                // are one and two.
                StringTokenizer stkz = new StringTokenizer(type, " |()"); // convert "one|two" to list
                while (stkz.hasMoreTokens()) {
                    Element enumerationElement = createElement("xsd:enumeration");
                    enumerationElement.setAttribute("value", stkz.nextToken());
                    restrictionElement.appendChild(enumerationElement);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** translate an element declaration into xsd
     * @param name declared name
     * @param model content model of the element */
    public void elementDecl(String name, String model) throws SAXException {
        // SAX reports the model normalized, with parameter entities resolved and whitespace
        // removed, so names are split on the separators alone.
        try {
            if (model.equals("(#PCDATA)")) {
// (#PCDATA) => string
                Element element = super.createElement("xsd:element");
                element.setAttribute("name", name);
                element.setAttribute("type", "xsd:string");
                rootElement.appendChild(element);
                setAnnotation(element);
                return;
            } else if (model.equals("EMPTY")) {
// treat as a simpletype
                Element element = super.createElement("xsd:element");
                element.setAttribute("name", name);
                element.setAttribute("type", "xsd:string");
                rootElement.appendChild(element);
                setAnnotation(element);
                return;
            } else if (model.equals("ANY")) {
// treat ANY as a complexType
                Element element = createElement("xsd:complexType");
                element.setAttribute("mixed", "true");
                element.setAttribute("name", name);

                Element sequenceElement = createElement("xsd:sequence");
                Element anyElement = createElement("xsd:any");
                setCardinality(anyElement, '*');
                sequenceElement.appendChild(anyElement);

                element.appendChild(sequenceElement);
                rootElement.appendChild(element);
                setAnnotation(element);
                return;
            }

            Element element = null;
            // num rises only for declarations that reach this point, so (#PCDATA), EMPTY and ANY
            // declarations never get the top-level element.
            if (num++ == 0) {
                element = super.createElement("xsd:element");
                element.setAttribute("name", name);
                element.setAttribute("type", name);
                rootElement.appendChild(element);
            }

            Element complexTypeElement = createElement("xsd:complexType");
            complexTypeElement.setAttribute("name", name);
            // Appended before the model is parsed: if parsing fails, the complexType stays in the
            // schema without content.
            rootElement.appendChild(complexTypeElement);

//  standard case
//  parenthesis may be followed by ?*+. the last opening parenthesis
//  is treated first, and each group is replaced by a key
//  (assuming no parentheses in names)

            mixedContent = false;
            int p, q;
            int i = 0;
            boolean more = true;
            Element groupElement = null;
            // Worked example for "(a,(b|c)*)": the inner "b|c" becomes a choice stored as
            // @Group0@; its '*' sets minOccurs 0 and maxOccurs unbounded on b and c, and the model
            // becomes "(a,@Group0@)". The next pass builds a sequence of a and the stored choice,
            // the model becomes "@Group1@", and the loop ends with groupElement holding that
            // sequence.
            while ((p = model.lastIndexOf("(")) > -1) {
                q = model.indexOf(")", p + 1);
                groupElement = getModelRecursively(model.substring(p + 1, q));
                if (model.length() > q + 1) {
                    more = true;
                } else {
                    more = false;
                }
                // '@' cannot occur in an XML name, so a key never clashes with an element name.
                String groupKey = "@Group" + i++ + "@";
                groups.put(groupKey, groupElement);
                if (more) { // parenthesis are not at the end
// cardinalities ?
                    char c = model.charAt(q + 1);
                    if (cardinalityStr.indexOf(c) > -1) { // one of *+?
                        if (groupElement.getTagName().equals("xsd:choice")) { // no cardinality
// cardinalities on each node
                            NodeList nl = groupElement.getChildNodes();
                            for (int j = 0; j < nl.getLength(); j++) {
                                setCardinality((Element)nl.item(j), c);
                            }
                        } else {
                            setCardinality(groupElement, c);
                        }
// remove the character
                        model = model.substring(0, q + 1) + model.substring(q + 2);
                    }
// replace the group by a reference to it
                    model = model.substring(0, p) + groupKey + model.substring(q + 1);
                } else {
// replace the last group by a reference to it
                    model = model.substring(0, p) + groupKey;
                }
            }
            groups.clear();

    /* here groupElement should be the only group */
// a single xsd:element is wrapped in a sequence

            if (groupElement != null) {
                if (groupElement.getTagName().equals("xsd:element")) {
// add a sequence
                    Element child = groupElement;
                    groupElement = createElement("xsd:sequence");
                    groupElement.appendChild(child);
                }
                complexTypeElement.appendChild(groupElement);
            }

            // mixedContent is set by getModelRecursively when #PCDATA is one of the choices, as in
            // "(#PCDATA|a)*".
            if (mixedContent) {
                complexTypeElement.setAttribute("mixed", "true");
                mixedContent = false;
            }
            // The comment goes on the top-level element when one was made, otherwise on the
            // complexType.
            setAnnotation((element != null) ? element : complexTypeElement);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** add the comment to the current element */
    private void setAnnotation(Element element) {
        if (currentComment != null) {
            Element annotationElement = createElement("xsd:annotation"); // add annotation
            Element documentationElement = createElement("xsd:documentation");
            Node cDdataNode = createCDATASection(currentComment); // avoid escaping
            currentComment = null; // affect only its element
// *** add
            element.appendChild(annotationElement);
            annotationElement.appendChild(documentationElement);
            documentationElement.appendChild(cDdataNode);
        }
    }

    public void internalEntityDecl(String name, String value) throws SAXException {
    }

    public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
    }
// ***Lexical handler***
    public void comment(char[] values, int start, int length) throws SAXException {
        // A later comment replaces one that no declaration has used yet.
        currentComment = new String(values, start, length);
    }

// WARNING : startCDATA() .. endCDATA() are called before/after a call to characters
    public void endCDATA() throws SAXException {
    }

// WARNING : startEntity() .. endEntity() do not return the entity value !!!
    public void endEntity(String name) throws SAXException {
    }

    public void startEntity(String name) throws SAXException {
    }

    public void endDTD() throws SAXException {
// a child declared text-only or empty has no complexType of its name: it is a string
        ListIterator li = getElements("xsd:element", null).listIterator();
        while (li.hasNext()) {
            Element element = (Element)li.next();
            String type = element.getAttribute("type");
            if (type.indexOf("xsd:") != 0 && getFirstElement("xsd:complexType", "name", type, null) == null) {
                element.setAttribute("type", "xsd:string");
            }
        }
    }

    public void startCDATA() throws SAXException {
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    /** parse the model, recursing into its parts
     * @return xsd:choice, xsd:sequence, a referenced group or an xsd:element */
    private Element getModelRecursively(String dtdModel) throws SAXException {
        try {
            // Called only on text without parentheses, because groups are replaced by keys
            // innermost first; whichever separator comes first decides between choice and
            // sequence.
            int choiceIndex = dtdModel.indexOf("|");
            int seqIndex = dtdModel.indexOf(",");
 // condition : the most external is ',' or '|'
            if (choiceIndex > -1 && ((choiceIndex < seqIndex)|(seqIndex < 0))) {
                Element choiceElement = createElement("xsd:choice");
                StringTokenizer stkz = new StringTokenizer(dtdModel, "|");
                while (stkz.hasMoreTokens()) {
                    String token = stkz.nextToken();
                    // #PCDATA is not a child element; it only marks the content as mixed.
                    if (token.equals("#PCDATA")) {
                        mixedContent = true;
                    } else {
                        choiceElement.appendChild(getModelRecursively(token));
                    }
                }
                return choiceElement;
            } else if (seqIndex > -1 && ((seqIndex < choiceIndex)|(choiceIndex < 0))) {
                Element sequenceElement = createElement("xsd:sequence");
                StringTokenizer stkz = new StringTokenizer(dtdModel, ",");
                while (stkz.hasMoreTokens()) {
                    sequenceElement.appendChild(getModelRecursively(stkz.nextToken()));
                }
                return sequenceElement;
            } else if (choiceIndex + seqIndex >= 0) { // separators left that were not handled above
                return null;
            } else if (dtdModel.indexOf("@Group") > -1) {
                // The token must equal a stored key exactly; the stored element becomes a child of
                // the enclosing group.
                Element groupElement = (Element)groups.get(dtdModel);
                return groupElement;
            } else {  // xsd:element name [+?*]
                // A name with an optional trailing indicator. Its type is set to the name, and
                // endDTD turns it into xsd:string when no complexType has that name.
                Element typeElement = createElement("xsd:element");
                int l = dtdModel.length();
                char c = dtdModel.charAt(l - 1);
                if (cardinalityStr.indexOf(c) > -1) { // xsd:element name ?|+|* 
                    dtdModel = dtdModel.substring(0, l - 1);
                    setCardinality(typeElement, c);
                }
                typeElement.setAttribute("type", dtdModel);
                typeElement.setAttribute("name", dtdModel);
                return typeElement;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Nested calls wrap this again; elementDecl catches and prints it, leaving that
            // element's complexType without content.
            throw new SAXException(ex.toString());
        }
    }

    /** set minOccurs/maxOccurs for one of the cardinalities '+?*' */
    private void setCardinality(Element element, char c) {
        if (element == null) {
            return ;
        }
        if (c == 0) {
            return;
        } else if (c == '?') { // min
            element.setAttribute("minOccurs", "0");
        } else if (c == '+') {
            element.setAttribute("minOccurs", "1"); // [min,max]
            element.setAttribute("maxOccurs", "unbounded"); // existing default is 1
        } else if (c == '*') { // '*'
            element.setAttribute("minOccurs", "0"); // min
            element.setAttribute("maxOccurs", "unbounded"); // max
        }
    }

    /** replace entities by their values. entities are %name; */
    private String resolveEntities(String model) throws SAXException {
        int p = 0;
        int q = 0;
        while ((p = model.indexOf("%", q)) > -1) {
            q = model.indexOf(";", p + 1);
            if (q < p) {
                throw new SAXException("wrong entity call :" + model);
            }
            String key = model.substring(p + 1, q);
            String value = (String)entities.get(key);
            if (value == null) {
// entity not found. Must be previously declared
                throw new SAXException("entity not declared :" + key);
            } else {
// Look for entities in this entity
                value = resolveEntities(value);
            }
            model = model.substring(0, p + 1) + value + model.substring(q + 1);
        }
        return model;
    }

    public static void main(String[] args) {

        if (args.length != 1) {
            System.out.println("usage : first argument dtdUrl");
            return;
        }
        String dtdURI = args[0];
        String xmlTxt = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n";
        xmlTxt += "<!DOCTYPE webdatabase SYSTEM \"" + dtdURI + "\">";
        xmlTxt += "<webdatabase/>";

        try {
            DTDtoSchema handler = new DTDtoSchema();

// get tree (parser)
            try {
// Create a SAXParserFactory
                SAXParserFactory fabrique = SAXParserFactory.newInstance();
                SAXParser parser = fabrique.newSAXParser();

                parser.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
                parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);

                DefaultHandler handler2 = new DefaultHandler();
                parser.parse(new InputSource(new StringReader(xmlTxt)), handler2);

            } catch (SAXParseException spe) {
                System.out.println("ERROR line" + spe.getLineNumber());
                spe.printStackTrace();
                System.err.println(spe.getMessage());
            } catch (Exception sxe) {
                sxe.printStackTrace();
                System.err.println(sxe.getMessage());
            }

            // Runs even when parsing failed, printing whatever was converted before the error.
            System.out.println(handler.getXmlText(handler.getRootElement(), false, false));

        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println(ex.getMessage());
        }
    }

    private void testSerialization(DTDtoSchema handler) {
        SerializableDomNode ser = new SerializableDomNode(handler.getRootElement());
        Node node = ser.getDomNode(handler.getDocument());

        System.out.println("*****************************************");
        System.out.println(getXmlText(node, false, false));
    }
}
