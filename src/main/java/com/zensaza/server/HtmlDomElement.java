/*
 * Wraps one DOM Element as a row of an HTML tree view, holding its uid, depth and expanded flag.
 * It resolves its declaration from the schema stored in ServerCore under "schema" to list
 * insertable children and to copy attribute and text values from a servlet request back into the
 * element. Every schema-based method returns an empty or negative result when the tag has no
 * declaration.
 */
package com.zensaza.server;

import com.zensaza.xml.AttributeDecl;
import com.zensaza.xml.CustomDOMTree;
import com.zensaza.xml.ElementDecl;
import com.zensaza.xml.MySchema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import javax.servlet.http.HttpServletRequest;

public class HtmlDomElement{
	/**
	 * Request parameters carry attribute values under this prefix plus the attribute name, e.g.
	 * attr_title; attr_content carries the element text.
	 */
	static public String ATTR_PREFIX = "attr_";
	
	private Element element;
	private String id;
	
	private boolean expanded;
	private int level;
	private Map listsofValues;
	public HtmlDomElement(Element element, int level){
		this.element=element;
		this.id = CustomDOMTree.getUid(element);
		this.level = level;
		// Only level-0 rows start expanded; deeper rows start collapsed.
		expanded = level ==0;
		listsofValues = new HashMap();
	}
	public Element getElement(){
		return element;
	}
	public void setElement(Element element){
		this.element = element;
	}
	
	public boolean isExpanded(){
		return expanded;
	}
	public void setExpanded(boolean expanded){
		this.expanded = expanded;
	}
	public String getId(){
		return id;
	}
	public void setId(String id){
		this.id = id;
	}
	public int getLevel(){
		return level;
	}
	public void setLevel(int level){
		this.level = level;
	}
	/**
	 * Counts all descendant elements, not only direct children, so an element holding just text is
	 * a leaf.
	 */
	public boolean isIsLeaf(){
		return element.getElementsByTagName("*").getLength()==0;
	}
	/**
	 * Builds one option line per element name the declaration allows here, in list order; name
	 * item with label Item gives <option value="item">Item</option>. The show-labels preference is
	 * passed to tree.getElementLabel as its second argument.
	 */
	public String getAllowedChildrenOptions(CustomDOMTree tree){
        MySchema schema = (MySchema) com.zensaza.sdti.ServerCore.getAttribute("schema");
		ElementDecl decl = schema.getElementDeclaration(element.getTagName());
		if (decl==null) {
			return "";
		}
		List elementNames = decl.getContent().getAllowedElementNames(tree, element);
		String fmt = "<option value=\"%1$s\">%2$s</option>\n";
		StringBuffer sb = new StringBuffer();
		boolean useNames = unnamed.Servlet.getPreference("show-labels").equals("true");
				
		for (int i = 0; i < elementNames.size(); i++) {
			String elementName = (String)elementNames.get(i);
			String subdecl = fmt.replaceFirst("%1\\$s", elementName);
			String value = tree.getElementLabel(elementName, useNames);
			subdecl = subdecl.replaceFirst("%2\\$s", value);
			sb.append(subdecl);
		}
		return sb.toString();
	}

	
	/**
	 * Only attributes the schema declares are read; other request parameters are ignored.
	 */
	public void save(HttpServletRequest request) throws Exception {
		// save current node attributes
        MySchema schema = (MySchema) com.zensaza.sdti.ServerCore.getAttribute("schema");
		ElementDecl decl = schema.getElementDeclaration(element.getTagName());
		if (decl==null) {
			return;
		}
		List attributes = decl.getAttributes();
		for (int j = 0; j < attributes.size(); j++) {
			AttributeDecl attribute = (AttributeDecl)attributes.get(j);
			String name = attribute.getName();
			String newvalue = request.getParameter(ATTR_PREFIX+name);
			// When attr_<name> is missing, attr_<name>.x is tried, but a first entry from
			// schema.getLinkNames replaces it.
			if (newvalue ==null) {			
				newvalue = request.getParameter(ATTR_PREFIX+name+".x");
				Iterator iter = schema.getLinkNames(this, name).iterator();
				if (iter.hasNext()) {
					// if this is a link, register uid into linkval
					newvalue = (String)iter.next();
				}
				
			}
			// A null value leaves the attribute as it was, so a missing parameter never removes
			// one.
			if (newvalue !=null) {			
				element.setAttribute(name, newvalue);
			} 
		}
		String content = request.getParameter(ATTR_PREFIX+"content");
		// Every child node, elements included, is dropped before the text is set, leaving exactly
		// one text node; item(0) is reused because the live NodeList shrinks on each removal.
		if (content!=null)
		{
			while (element.getChildNodes().getLength()!=0) element.removeChild(element.getChildNodes().item(0));
			element.appendChild(element.getOwnerDocument().createTextNode(content));
		}
	}
	public List getAttributes(MySchema schema){
		ElementDecl decl = schema.getElementDeclaration(element.getTagName());
		if (decl==null) {
			return new ArrayList();
		}
		return decl.getAttributes();
		
	}
	
	// will return first one
	public String getInputStr(Object[] objects) {
	    return (String) objects[0];
	}
	
	private List getValuesList(String valuesString){
		return StringUtil.split(valuesString,",");
	}
	public boolean hasAllowedChildren(SharedDOMTree tree) {
		// create insert list option
        MySchema schema = (MySchema) com.zensaza.sdti.ServerCore.getAttribute("schema");
		ElementDecl decl = schema.getElementDeclaration(element.getTagName());
		if (decl==null) return false;
		List elementNames = decl.getContent().getAllowedElementNames(tree,element);
		if (elementNames==null) return false;
		return elementNames.size() != 0;
	}
	/**
	 * Orders attribute declarations by name ignoring case, so Alpha sorts before beta.
	 */
	class MyattributesComparator implements Comparator {         
       public int compare(Object objectA, Object objectB) {
           AttributeDecl attrdecl1 = (AttributeDecl)objectA;        
           AttributeDecl attrdecl2 =  (AttributeDecl)objectB ; 
           return attrdecl1.getName().compareToIgnoreCase(attrdecl2.getName());      
       }
	}

	/**
	 * A minus marks an expanded row and a plus a collapsed one, e.g. -n7<br>.
	 */
	public String toString(){
		
	    StringBuffer sb = new StringBuffer();
	    sb.append((expanded?"-":"+")+id+"<br>");
	    return sb.toString();
	}

}
