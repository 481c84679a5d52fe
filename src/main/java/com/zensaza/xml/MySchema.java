package com.zensaza.xml;

import com.zensaza.server.HtmlDomElement;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MySchema extends CustomDOMTree{
	/**
	 * The XML Schema namespace URI, used to find which prefix the schema binds to it.
	 */
	public static String SCHEMA_PUBLIC_ID = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Built-in type names without prefix, used to tell whether a prefixed type carries text.
	 */
	private static List simpleTypes= Arrays.asList(new String[]{"string", "normalizedString", "token", "byte", "unsignedByte", "base64Binary", "hexBinary", "integer", "positiveInteger", "negativeInteger", "nonNegativeInteger", "nonPositiveInteger", "int", "unsignedInt", "long", "unsignedLong", "short", "unsignedShort", "decimal", "float", "double", "boolean",  "", "time", "dateTime", "duration", "date",  "gMonth", "gYear", "gYearMonth", "gDay",  "gMonthDay", "Name", "QName", "NCName", "anyURI", "language", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES",  "NOTATION", "NMTOKEN", "NMTOKENS"});

	private String name;
	
	private boolean isChoiceChild;

	private String xmlnsPreffix="";
	
	/**
	 * Maps an element name to its ref or non-built-in type; filled on each parse.
	 */
	private Map typesAndRefs = new HashMap();
	
	/**
     * Builds the DOM by parsing the given URL
     *
     * @param inURL an URL to the schema location.
     */
    public MySchema( URL inURL) throws Exception{
        parse(inURL);
    }
    /**
     * Builds the DOM by parsing the given URL
     *
     * @param inURL an URL to the schema location.
     */
    public MySchema( String inURL) throws Exception {
        url = new URL(inURL);
        parse(url);
    }
    
    
    /**
     * Run a parse the Schema
     * 
     * @param url
     * @throws Exception
     */
	public void parse(URL url)throws Exception{
		setSchemaName(url);
		this.url = url;
		// The suffix test ignores case; a DTD is converted to an XML Schema document and its root
		// is used instead of a parsed one.
		if(url.toString().toLowerCase().endsWith(".dtd")){
			DTDtoSchema toSchema = new DTDtoSchema(url);
			Document xsd = toSchema.getDocument();
			rootElement = xsd.getDocumentElement();
		}
		else
			parse(new InputSource(url.toString()),false);

		// The prefix must be known before setRefsAndTypes, which searches by prefixed tag names.
		setXmlnsPreffix();
		setRefsAndTypes();
	}
	
	
	/**
	 * Looks for the xmlns preffix associated to the Schema namespace
	 */
	private void setXmlnsPreffix() {
		NamedNodeMap attributes = rootElement.getAttributes();
		for (int i=0;i<attributes.getLength();i++){
			Attr attr = (Attr) attributes.item(i);
			// Matches the attribute whose value is the XML Schema namespace; "xmlns:xs" gives
			// "xs:". A plain "xmlns" declaration leaves the prefix empty, so tags are searched
			// unprefixed.
			if (attr.getValue().equals(MySchema.SCHEMA_PUBLIC_ID)) {
				String name=attr.getName();
				int xmlnsIndex = name.indexOf("xmlns:");
				if (xmlnsIndex == 0 && name.length() > 6)
					xmlnsPreffix = name.substring(6)+":";
			
			}
		}		
	}
	
	
	/**
	 * Build for this schema associations : for each elements of the schema it is associated refering element name (or type)<br>
	 * this table associate for an element name its type if refer to a type or its refered element name if refers to an other element.
	 * 
	 */
	private void setRefsAndTypes(){
		List list = getElements(xmlnsPreffix+"element", null);
		for (ListIterator iterator = list.listIterator(); iterator.hasNext();) {
			Element xsdElement = (Element) iterator.next();
			String elementName = xsdElement.getAttribute("name");
			String elementRef = xsdElement.getAttribute("ref");
			if (elementRef.length()==0)
				elementRef=xsdElement.getAttribute("type");
			// Types carrying the schema prefix, such as "xs:string", are built-in and not stored;
			// e.g. name="order" type="OrderType" maps order to OrderType. With no prefix every ref
			// or type is stored.
			if (elementRef.length()>0 && (xmlnsPreffix.length()==0 || elementRef.indexOf(xmlnsPreffix)<0)){
				this.typesAndRefs.put(elementName, elementRef);
			}
		} 
	}
	
	private void setSchemaName(URL url){
		String urlText = url.toString();
		// Any URL containing "http" is kept whole as the name; others keep only the text after the
		// last slash, e.g. "file:/tmp/a.xsd" gives "a.xsd".
		int httpIndex =  urlText.indexOf("http");
		if (httpIndex>-1) {
			name=urlText;
			return;
		}
		int slashIndex = urlText.lastIndexOf("/")+1;
		if (slashIndex<0)
			name=urlText;
		name=urlText.substring(slashIndex);			
	}
	
	public String getSchemaName(){
		return name;
	}
    
	
    public void editSchema(){
    	System.out.println(schema);
    }
    
    

	public List getChildrenElements(String elementName) {
		return null;
	}    
    
	/**
	 * Get All the children this schema allowed for one element <br>
	 *
	 * @param element
	 * @return
	 */
	public List getAllChildElementTypes(Element element){
		String tagName = element.getTagName();
		// Names found in typesAndRefs are replaced by their type or referenced element before the
		// lookups.
		String ref = (String) typesAndRefs.get(tagName);
		if (ref!=null)
			tagName=ref;
		List list  = new ArrayList();
		//look for a complexType
		Element xsdElement = getFirstElement(xmlnsPreffix+"complexType","name",tagName,null);
		//look for a simpleelement
		if (xsdElement==null)
			xsdElement = getFirstElement(xmlnsPreffix+"element","name",tagName,null,1);
		//look anywhere
		if (xsdElement==null)
			xsdElement =  getFirstElement(xmlnsPreffix+"element","name",tagName,null);
		//give up if cannot find allowed elements
		if (xsdElement==null)
			return list;
		// Every nested element declaration is listed, whatever its occurrence bounds or the
		// children already present.
		List childrenElements = getElements(xmlnsPreffix+"element",xsdElement);
		for (ListIterator iterator = childrenElements.listIterator(); iterator.hasNext();) {
			Element childElement = (Element) iterator.next();
			list.add(childElement.getAttribute("name"));
		} 
		return list;
	}
	
	
	/**
	 * Get allowed children for one elements according to the Schema <br>
	 *
	 * @param element
	 * @return
	 */
	public List getAlllowedChildElementTypes(Element element, CustomDOMTree domTree){
		String tagName = element.getTagName();
		String ref = (String) typesAndRefs.get(tagName);
		if (ref!=null)
			tagName=ref;
		List list  = new ArrayList();
		//look for a complexType
		Element xsdElement = getFirstElement(xmlnsPreffix+"complexType","name",tagName,null);
		//look for a simpleelement
		if (xsdElement==null)
			xsdElement = getFirstElement(xmlnsPreffix+"element","name",tagName,null,1);
		//look anywhere
		if (xsdElement==null)
			xsdElement =  getFirstElement(xmlnsPreffix+"element","name",tagName,null);
		//give up if cannot find allowed elements
		if (xsdElement==null)
			return list;
		//if any if allowed
		Element anyElement = getFirstElement(xmlnsPreffix+"any",xsdElement);
		// If an any appears anywhere under the declaration, every name in the schema is offered
		// and occurrence counts are not checked.
		if (anyElement!=null) {
			return getAllElementTypes();
		}
		
		if (xsdElement!=null) {
			List typeElements = getAllElements(xsdElement);
			for (ListIterator iterator = typeElements.listIterator(); iterator.hasNext();) {
				Element typeElement = (Element) iterator.next();
				// Stops at the first top-level particle that reports no more children can be
				// added.
				boolean stop = getAllowedChildrenRecursivly(list, typeElement, element,domTree);
				if (stop) return list;
			} 
		}
		return list;
	}
	
	
	/**
	 * Knows if an element can have PCDATA according to the schema
	 * @param element
	 * @return
	 */
	public boolean isPCDATAAllowed(Element element){
		String tagName = element.getTagName();
		String ref = (String) typesAndRefs.get(tagName);
		if (ref!=null)
			tagName=ref;
		//look for a complexType
		Element xsdElement = getFirstElement(xmlnsPreffix+"complexType","name",tagName,null);
		//look for a simpleelement
		if (xsdElement==null)
			xsdElement = getFirstElement(xmlnsPreffix+"element","name",tagName,null,1);
		//look anywhere
		if (xsdElement==null)
			xsdElement =  getFirstElement(xmlnsPreffix+"element","name",tagName,null);
		//give up if cannot find allowed elements
		if (xsdElement!=null) {
			String type = xsdElement.getAttribute("type");
			//say that any simple alone is ok
			if (type.equals(xmlnsPreffix+"string"))
				return true;
			// mixed="true" allows text alongside child elements.
			String mixed = xsdElement.getAttribute("mixed");
			if (mixed.equals("true"))
				return true;	
			
			// The built-in type check applies only when the schema uses a prefix; e.g. "xs:int"
			// strips to "int", which is in simpleTypes.
			if (xmlnsPreffix.length()>0 && type.indexOf(xmlnsPreffix+"")==0){
				String simpleTypeName = type.substring(xmlnsPreffix.length());
				int index = simpleTypes.indexOf(simpleTypeName);
				if (index>-1)
					return true;
			}	
			Element xsdSimpleType = getFirstElement(xmlnsPreffix+"simpleType",xsdElement);
			// Only a simpleType directly inside the declaration counts; one found deeper belongs
			// to a nested declaration.
			if (xsdSimpleType!=null)
				if (xsdSimpleType.getParentNode()==xsdElement)
					return true;
		}
		return false;
	}
	
	/**
	 * Retrieve the simple type binded to this element
	 * @param element
	 * @return
	 */
	public String getSimpleTypeAllowed(Element element){
		String tagName = element.getTagName();
		String ref = (String) typesAndRefs.get(tagName);
		if (ref!=null)
			tagName=ref;
		//look for a complexType
		Element xsdElement = getFirstElement(xmlnsPreffix+"complexType","name",tagName,null);
		//look for a simpleelement
		if (xsdElement==null)
			xsdElement = getFirstElement(xmlnsPreffix+"element","name",tagName,null,1);
		//look anywhere
		if (xsdElement==null)
			xsdElement =  getFirstElement(xmlnsPreffix+"element","name",tagName,null);
		//give up if cannot find allowed elements
		if (xsdElement!=null) {
			String type = xsdElement.getAttribute("type");
			// Only a type beginning with the schema prefix, such as "xs:date", is returned;
			// anything else gives null.
			if (type.length()!=0 && type.indexOf(xmlnsPreffix)==0) {
				return type;
			}
		}
		return null;
	}

	
	public boolean isWithinSequence(Element childElement) throws Exception{
		String childType = childElement.getTagName();
		String ref = (String) typesAndRefs.get(childType);
		if (ref!=null)
			childType=ref;
		//1.See if parent is one complexType element
		Element parentElement = (Element)childElement.getParentNode();
		// The parent's complexType is looked up by the parent's tag name.
		Element parentElementxsd = getFirstElement(xmlnsPreffix+"complexType","name",parentElement.getTagName(),null);
		if (parentElementxsd==null)
			return false;
		//2. See if one sequence exist in parent type; 
		Element seqElement = getFirstElement(xmlnsPreffix+"sequence",parentElementxsd);
		if (seqElement == null)
			return false;
		//3.See if ther is a choice element sub sequence
		Element choiceElement =getFirstElement(xmlnsPreffix+"choice",parentElementxsd);
		// A sequence without any choice means the child is treated as sequence-bound.
		if (choiceElement == null)
			return true;
		//4. See child type is one of the potentials children of choices;  
		List list = getElements(xmlnsPreffix+"element","name",childType,parentElementxsd);
		// Exactly one declaration of the child type must exist under the parent type; it is
		// sequence-bound unless it sits directly inside a choice. With none or several, false is
		// returned.
		if (list.size()==1){
			if (((Element)((Element)(list.get(0))).getParentNode()).getTagName().equals(xmlnsPreffix+"choice"))
				return false;
			else 
				return true;
		}
		else{
			//TODO is there an other case?;
			System.out.println("WARNING MySchema line 116 : This Element might be not removable");
			return false;
		}
		
	}
	
	
	private boolean alreadyExistType(String childType, Element element, CustomDOMTree domTree){
		// True when at least one element of childType exists at level 1 below element.
		Element existing = domTree.getFirstElement(childType,element,1);
		if (existing!=null)
			return true;
		return false;
	}
	
	/**
	 * Get the number of element of type childType contained in element
	 * @param childType
	 * @param element
	 * @param domTree
	 * @return the number of element of type childType contained in element
	 */
	public int getNumElementOfType(String childType, Element element, CustomDOMTree domTree){
		// Counts matching elements at level 1 below element.
		List list = domTree.getElements(childType,element,1);
		return list.size();
	}
	
	/**
	 * True is this type must occur one time has to
	 * @return
	 */
	private boolean mustBeUnique(String type){
		Element element = getFirstElement(xmlnsPreffix+"element","name",type,null);
		String minOccursStr = element.getAttribute("minOccurs");
		String maxOccursStr = element.getAttribute("maxOccurs");
		// Absent minOccurs or maxOccurs counts as 1, so a declaration with no bounds is unique.
		int minOccurs = (minOccursStr.length()==0)?1:Integer.parseInt(minOccursStr);
		if (maxOccursStr.equals("unbounded"))
			maxOccursStr="999999999";
		int maxOccurs = (maxOccursStr.length()==0)?1:Integer.parseInt(maxOccursStr);
		// True when either bound is exactly 1.
		if (minOccurs==1 || maxOccurs==1)
			return true;
		return false;
	}

	
	public boolean isRequired(String type){
		Element element = getFirstElement(xmlnsPreffix+"element","name",type,null);
		String minOccursStr = element.getAttribute("minOccurs");
		// An absent minOccurs counts as 1, so a declaration without bounds is required.
		int minOccurs = (minOccursStr.length()==0)?1:Integer.parseInt(minOccursStr);
		if (minOccurs<1)
			return false;
		return true;
	}

	/**
	 * Look for the corresponding Schema element according to datatype
	 * @param dataElement
	 * @return
	 */
	public Element getXsdType(Element dataElement){
		return getXsdType(dataElement.getTagName());
	}
	
	/**
	 * Look for the corresponding Schema element according to the type name
	 * @param type name of the Schema definition 
	 * @return
	 */
	public Element getXsdType(String type){
		if (type==null)
			return null;
		// Lookup order: the mapped type or ref, then a complexType of that name anywhere, then a
		// level-1 element, then an element at any depth; the first hit wins.
		String ref = (String) typesAndRefs.get(type);
		if (ref!=null)
			type=ref;
		//look for a complexType
		Element xsdElement = getFirstElement(xmlnsPreffix+"complexType","name",type,null);
		//look for a simpleelement
		if (xsdElement==null)
			xsdElement = getFirstElement(xmlnsPreffix+"element","name",type,null,1);
		//look anywhere
		if (xsdElement==null)
			xsdElement =  getFirstElement(xmlnsPreffix+"element","name",type,null);
		return xsdElement;
	}

	

	/**
	 * @param type name of an element or type
	 * @return its declaration, or null when the schema does not declare it
	 */
	public ElementDecl getElementDeclaration(String type){
		// A declaration object is built only when getXsdType finds a definition for the name.
		if (getXsdType(type)==null)
			return null;
		return new ElementDecl(this, type);
	}

	/**
	 * An IDREF attribute links to another element of the document, by its uid
	 * @param element
	 * @param attributeName
	 * @return for an IDREF attribute, the uids of the other elements of the document in document order; else an empty list
	 */
	public List getLinkNames(HtmlDomElement element, String attributeName){
		List list = new ArrayList();
		List attributeDefs = getAttributeDefs(element.getElement().getTagName());
		// null means no complexType was found for the tag, so no attribute is treated as a link.
		if (attributeDefs==null)
			return list;
		for (ListIterator iterator = attributeDefs.listIterator(); iterator.hasNext();) {
			AttributeDef attributeDef = (AttributeDef) iterator.next();
			// Both the bare and the prefixed IDREF type name are accepted.
			if (attributeDef.name.equals(attributeName) && (attributeDef.type.equals("IDREF") || attributeDef.type.equals(xmlnsPreffix+"IDREF"))) {
				// Every other element of the document, in document order, is a candidate target;
				// the element itself is excluded.
				NodeList elements = element.getElement().getOwnerDocument().getElementsByTagName("*");
				for (int i=0;i<elements.getLength();i++)
					if (elements.item(i)!=element.getElement())
						list.add(CustomDOMTree.getUid((Element)elements.item(i)));
			}
		}
		return list;
	}

	/**
	 * Can the element be moved at position newPosition in its parent according to the Schema
	 * @param el
	 * @param newPosition
	 * @return
	 * @throws Exception
	 */
	public boolean canMoveToPosition(Element el, int newPosition) throws Exception {
		String elementType = el.getTagName();
		String ref = (String) typesAndRefs.get(elementType);
		if (ref!=null)
			elementType=ref;
		Element parent = (Element)el.getParentNode();
		// Outside a sequence any position is accepted; inside one, the node at newPosition must
		// have the same type as the moved element, so only same-type siblings can swap.
		if (!isWithinSequence(el))
			return true;
		NodeList childNodes = parent.getChildNodes();
		Element child = (Element)childNodes.item(newPosition);
		String childType = child.getTagName();
		if (childType.equals(elementType))
			return true;
		return false;
	}

	/**
	 * Can the element be moved to newParent according to the Schema
	 * @param element
	 * @param newParent
	 * @param domTree
	 * @return
	 */
	public boolean canMove(Element element, Element newParent, CustomDOMTree domTree) {
		//TODO what is an any supposed to do
		//TODO see if we really want to know from the element what it can become by its own
		if (element==null || newParent==null)
			return false;
		String elementType = element.getTagName();
		String ref = (String) typesAndRefs.get(elementType);
		if (ref!=null)
			elementType=ref;
		// The element's mapped type must appear among the children newParent still accepts given
		// its current children.
		List list = getAlllowedChildElementTypes(newParent,domTree);
		int index = list.indexOf(elementType);
		if (index<0)
			return false;
		return true;
	}
	
	
		    
    
    /**
     * Get all possible attribut for the specified elementType
     * 
     * @param elementType
     * @return
     */
	public List getAttributeDefs(String elementType){
		List list=new ArrayList();
		// Falls back to the complexType named by the element's type attribute when no complexType
		// has the element's own name.
		Element complexTypeElement = getFirstElement(xmlnsPreffix+"complexType","name",elementType,null);
		if (complexTypeElement==null) {
			Element elt = getFirstElement(xmlnsPreffix+"element","name",elementType,null);
			String type=null;
			if (elt!=null && (type=elt.getAttribute("type"))!=null)
				complexTypeElement = getFirstElement(xmlnsPreffix+"complexType","name",type,null);
		}
		// null, not an empty list, means no complexType was found; a type without attributes gives
		// an empty list.
		if (complexTypeElement==null)
			return null;
		List childElementList = getElements(xmlnsPreffix+"attribute",complexTypeElement);
		for (ListIterator iterator = childElementList.listIterator(); iterator.hasNext();) {
			Element childElement = (Element) iterator.next();
			AttributeDef attr = new AttributeDef();
			attr.name=childElement.getAttribute("name");
			attr.type=childElement.getAttribute("type");
			String use = childElement.getAttribute("use");
			if (use.equals("required"))
				attr.required=true;
			// A boolean attribute gets the fixed choices false and true, which enumerations found
			// below replace.
			if (attr.type.equals(xmlnsPreffix+"boolean")){
				String[] listOfValues = {"false","true"};
				attr.listOfValues=listOfValues;
			}
			List enumerationElements = getElements(xmlnsPreffix+"enumeration",childElement);
			String type=null;
			// Without inline enumerations, the values come from a named simpleType whose name
			// equals the attribute's type.
			if (enumerationElements.size()==0 && (type=childElement.getAttribute("type"))!=null){
				Element elt = getFirstElement(xmlnsPreffix+"simpleType","name",type,null);
				if (elt!=null)
					enumerationElements = getElements(xmlnsPreffix+"enumeration",elt);
			}
			if (enumerationElements.size()>0){
				String[] listOfValues = new String[enumerationElements.size()];
				int i=0;
				for (ListIterator iterator2 = enumerationElements.listIterator(); iterator2.hasNext();) {
					Element enumerationElement = (Element) iterator2.next();
					// Values keep their schema order.
					listOfValues[i++]=enumerationElement.getAttribute("value");
				}
				attr.listOfValues=listOfValues;
			}
			list.add(attr);
		}
		return list;
	}
	
	
    /**
     * Returns all the elements & types defined in the schema
     */
    public List getAllElementTypes(){
    	List list = new ArrayList();
		// Only level-1 definitions are collected, complex types first, then elements, then simple
		// types; blank names are dropped and a name shared by two definitions appears twice.
		List compTypes = getElements(xmlnsPreffix+"complexType",null,1);
		List elTypes = getElements(xmlnsPreffix+"element",null,1);
		List simTypes = getElements(xmlnsPreffix+"simpleType",null,1);
		compTypes.addAll(elTypes);
		compTypes.addAll(simTypes);
		for (ListIterator iterator = compTypes.listIterator(); iterator.hasNext();) {
			Element types = (Element) iterator.next();
			String name = types.getAttribute("name");
			name = name.trim();
			if (name.length()>0)
				list.add(name);
		}
		return list;
    }
    
    @Override
    public Document getDocument(){
    	return this.document;
    }
    

	
	/**
	 * Get allowed elements of xml data element in the Schema
	 * @param potentialChildren must be empty List at first execution. List might contain allowed children from xml data element
	 * @param xsdElement xsdElement binded to the data xmlElt we want to know the potensial allowed children
	 * @param dataElement the element that own xsdElement that wants to add/delete children
	 * @return true if NO more element could be added.
	 */
	private boolean  getAllowedChildrenRecursivly(List potentialChildren, Element xsdElement, Element dataElement, CustomDOMTree domTree) {

		// Returning true tells the enclosing sequence or group to stop offering later particles;
		// false lets the walk go on to the next particle.
		if (xsdElement == null)
			return true;
		String type = xsdElement.getTagName() ;
		
		String minOccursStr = xsdElement.getAttribute("minOccurs");
		String maxOccursStr = xsdElement.getAttribute("maxOccurs");
		int minOccurs = (minOccursStr.length()==0)?1:Integer.parseInt(minOccursStr);
		// "unbounded" becomes a large count so parseInt succeeds and a child count never reaches
		// it; absent bounds count as 1.
		if (maxOccursStr.equals("unbounded"))
			maxOccursStr="999999999";
		int maxOccurs = (maxOccursStr.length()==0)?1:Integer.parseInt(maxOccursStr);
			
		// complexType, complexContent, extension and all visit every child and ignore their stop
		// results, so they never halt the caller.
		if (type.equals(xmlnsPreffix+"complexType")){
			List typeElements = getAllElements(xsdElement);
			for (ListIterator iterator = typeElements.listIterator(); iterator.hasNext();) {
				Element typeElement = (Element) iterator.next();
				getAllowedChildrenRecursivly(potentialChildren,typeElement,dataElement,domTree);
			} 
			return false;
		}
		if (type.equals(xmlnsPreffix+"complexContent")){
			List typeElements = getAllElements(xsdElement);
			for (ListIterator iterator = typeElements.listIterator(); iterator.hasNext();) {
				Element typeElement = (Element) iterator.next();
				getAllowedChildrenRecursivly(potentialChildren,typeElement,dataElement,domTree);
			} 
			return false;
		}
		if (type.equals(xmlnsPreffix+"extension")){
			List typeElements = getAllElements(xsdElement);
			for (ListIterator iterator = typeElements.listIterator(); iterator.hasNext();) {
				Element typeElement = (Element) iterator.next();
				getAllowedChildrenRecursivly(potentialChildren,typeElement,dataElement,domTree);
			} 
			return false;
		}
		if (type.equals(xmlnsPreffix+"all")){
			List typeElements = getAllElements(xsdElement);
			for (ListIterator iterator = typeElements.listIterator(); iterator.hasNext();) {
				Element typeElement = (Element) iterator.next();
				getAllowedChildrenRecursivly(potentialChildren,typeElement,dataElement,domTree);
			} 
			return false;
		}
		if (type.equals(xmlnsPreffix+"group")){
			String groupType = xsdElement.getAttribute("ref");
			// The ref is resolved to a level-1 group definition, and a stop from inside the group
			// stops the caller too.
			Element groupElement = getFirstElement(xmlnsPreffix+"group","name",groupType,null,1);
			List typeElements = getAllElements(groupElement);
			for (ListIterator iterator = typeElements.listIterator(); iterator.hasNext();) {
				Element typeElement = (Element) iterator.next();
				boolean stop = getAllowedChildrenRecursivly(potentialChildren,typeElement,dataElement,domTree);
				if (stop) return true;
			} 
			return false;
		}
		if (type.equals(xmlnsPreffix+"choice")){
			List childrenElements = getAllElements(xsdElement);
			List listChoice = new ArrayList();
			for (ListIterator iterator = childrenElements.listIterator(); iterator.hasNext();) {
				Element choiceElement = (Element) iterator.next();
				String minOccursChoiceStr = choiceElement.getAttribute("minOccurs");
				String maxOccursChoiceStr = choiceElement.getAttribute("maxOccurs");
				int minOccursChoice = (minOccursChoiceStr.length()==0)?1:Integer.parseInt(minOccursChoiceStr);
				if (maxOccursChoiceStr.equals("unbounded"))
					maxOccursChoiceStr="999999999";
				int maxOccursChoice = (maxOccursChoiceStr.length()==0)?1:Integer.parseInt(maxOccursChoiceStr);
				if (choiceElement.getTagName().equals(xmlnsPreffix+"sequence")){
					getAllowedChildrenRecursivly(potentialChildren,choiceElement,dataElement,domTree);
					continue;
				}
				else if (choiceElement.getTagName().equals(xmlnsPreffix+"choice")){
					getAllowedChildrenRecursivly(potentialChildren,choiceElement,dataElement,domTree);
					continue;
				}
				String elementName = choiceElement.getAttribute("name");
				if (elementName.length()==0)	elementName=choiceElement.getAttribute("ref");
				if (elementName.length()==0)	continue;
				//Should only add element only if maxoccurs allow it. hoping to find another good type 
				int nChild = super.getNumOfChildren(elementName,dataElement);
				// If any alternative of the choice has already reached its maxOccurs, nothing from
				// this choice is offered and the caller goes on with the next particle.
				if (nChild >= maxOccursChoice)	return false;
				listChoice.add(elementName);
			}
			potentialChildren.addAll(listChoice);
			// All alternatives are offered together and the walk stops, so particles after an open
			// choice are not offered yet.
			return true;
		}
		
			
		if (type.equals(xmlnsPreffix+"sequence")){
			List typeElements = getAllElements(xsdElement);
			for (ListIterator iterator = typeElements.listIterator(); iterator.hasNext();) {
				Element typeElement = (Element) iterator.next();
				boolean stop = getAllowedChildrenRecursivly(potentialChildren,typeElement,dataElement,domTree);
				if (stop) return true;	
			} 
			return false;
		}
			
			
		if (type.equals(xmlnsPreffix+"element")){
				String elementName = xsdElement.getAttribute("name");
				if (elementName.length()==0)	elementName=xsdElement.getAttribute("ref");
				if (elementName.length()>0){
					int nChild = super.getNumOfChildren(elementName,dataElement);
					//any case minoccurs must always be reached : there is no reason to add some less children UNTIL minoccurs is reached
					if (nChild < minOccurs) {
						potentialChildren.add(elementName);
						return true;	
					}
					//Do not add if max ocuur is already reached 
					if (nChild >= maxOccurs)	return false;
					potentialChildren.add(elementName);
					return false;
				}
		}
		if (type.equals(xmlnsPreffix+"empty"))
			return false;
		if (type.equals(xmlnsPreffix+"any")){
			potentialChildren.addAll(getAllElementTypes());
			return false;
		}
		if (type.equals("PCData"))
			return false;
		if (type.equals("mixed")){
			List typeElements = getAllElements(xsdElement);
			for (ListIterator iterator = typeElements.listIterator(); iterator.hasNext();) {
				List potentialChildrenMixed = new ArrayList();
				Element typeElement = (Element)iterator.next();
				getAllowedChildrenRecursivly(potentialChildrenMixed,typeElement,dataElement,domTree);
				// With maxOccurs above zero the nested candidates are added directly; otherwise,
				// if any candidate already appears at level 1 under dataElement, this particle
				// returns at once without adding them.
				if (maxOccurs>0){
					potentialChildren.addAll(potentialChildrenMixed);
					continue;
				}
				//iterate in potential children to see if they already exist in the data
				for (ListIterator iterator2 = potentialChildrenMixed.listIterator();iterator2.hasNext();){
					String allowedType = (String) iterator2.next();
					boolean should = alreadyExistType(allowedType,dataElement, domTree);
					if (should) return false;
				}
				potentialChildren.addAll(potentialChildrenMixed);
			} 
			// A mixed particle with minOccurs above zero halts the enclosing sequence.
			if (minOccurs>0)
				return true;
			else
				return false;
		}
		return false;
	}
	
	
	
	/**
	 * Get annotation of the description
	 * @param dataElement
	 * @return
	 */
	public String getAnnotations(Element dataElement){
		String annotations="";
		String type = dataElement.getTagName();
		// A level-1 element declaration wins over a complexType of the same name; documentation is
		// collected up to four levels below it.
		Element xsdElement = getFirstElement(xmlnsPreffix+"element","name",type,null,1);
		if (xsdElement==null)
			xsdElement = getFirstElement(xmlnsPreffix+"complexType","name",type,null);
		List list = getElements(xmlnsPreffix+"documentation",xsdElement,4);
		for (ListIterator iterator = list.listIterator(); iterator.hasNext();) {
			Element docElement = (Element) iterator.next();
			// Each documentation text is followed by a newline; the result is empty when none is
			// found.
			annotations+=docElement.getTextContent()+"\n";	
		} 
		return annotations;
	}	
}
