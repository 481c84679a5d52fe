/*
 * Keeps the rows of a tree view as a flat list in display order, each expanded row followed by its
 * shown descendants, plus maps that find a row by its DOM Element or by its id. The add and remove
 * methods update the list and both maps together, and the expand, collapse and insert methods
 * change rows only through them, so the three stay in step. Expanding and collapsing walk the DOM
 * children of a row, while addElement also appends the child to the DOM.
 */
package com.zensaza.server;

import com.zensaza.xml.CustomDOMTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlDomElements {
    private List list;
    /**
     * A second row for the same Element replaces the earlier mapping here while both stay in the
     * list; the ids map follows the same rule.
     */
    private Map elements;
    private Map ids;
    public HtmlDomElements() {
        list = new ArrayList();
        elements = new HashMap();
        ids = new HashMap();
    }
    public void add(HtmlDomElement htmlDomElement) {
        list.add(htmlDomElement);
        elements.put(htmlDomElement.getElement(),htmlDomElement);
        ids.put(htmlDomElement.getId(),htmlDomElement);
    }
    public void add(int index,HtmlDomElement htmlDomElement) {
        list.add(index,htmlDomElement);
        elements.put(htmlDomElement.getElement(),htmlDomElement);
        ids.put(htmlDomElement.getId(),htmlDomElement);
    }
    /**
     * Removes this row only; its descendants' rows stay unless removeChildren runs first.
     */
    public void remove(HtmlDomElement htmlDomElement) {
        list.remove(htmlDomElement);
        elements.remove(htmlDomElement.getElement());
        ids.remove(htmlDomElement.getId());
    }
    public int indexOf(HtmlDomElement htmlDomElement) {
        return list.indexOf(htmlDomElement);
    }
    public Iterator iterator() {
        return list.listIterator();
    }
    public void clear() {
        list.clear();
        elements.clear();
        ids.clear();
    }
    public HtmlDomElement getById(String id){
        return (HtmlDomElement) ids.get(id);
    }
    
    public HtmlDomElement get(int index) {
        return (HtmlDomElement)list.get(index);
    }
    public HtmlDomElement getByElement(Element element) {
        return (HtmlDomElement)elements.get(element);
    }
    
    public HtmlDomElement getParentElement(HtmlDomElement childHtmlDomElement) {
        Element element = childHtmlDomElement.getElement();
        Element parent = CustomDOMTree.getParentElement(element);
        HtmlDomElement parentHtmlDomElement = getByElement(parent);
        // Falls back to the child itself when the parent Element has no row.
        if (parentHtmlDomElement==null) return childHtmlDomElement;
        return parentHtmlDomElement;
    }
    /**
     * Marks the row expanded even when it is not in the list, then inserts one row per element
     * child, one level deeper; a parent at index 4 with children a and b puts a at 5 and b at 6.
     */
    public void addChildren(String id){
        HtmlDomElement htmlDomElement = (HtmlDomElement)ids.get(id);
        if (htmlDomElement==null) return;
        htmlDomElement.setExpanded(true);
        int p = list.indexOf(htmlDomElement); 
        System.out.println("Add to  parent "+htmlDomElement.getId());
        if (p<0) return;
        NodeList nl = htmlDomElement.getElement().getChildNodes();
        // insert element children right after their parent, skipping non-element nodes
        int position = p+1;
        for (int i=0;i<nl.getLength();i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                HtmlDomElement child = new HtmlDomElement(element,htmlDomElement.getLevel()+1);
                add(position++,child);
            }
        }
    }
    /**
     * Same insertion as addChildren, but the row is marked expanded only once it is found in the
     * list, and nothing is logged.
     */
    public void setChildren(String id){
        HtmlDomElement htmlDomElement = (HtmlDomElement)ids.get(id);
        if (htmlDomElement==null) return;
        int p = list.indexOf(htmlDomElement); 
        if (p<0) return;
        htmlDomElement.setExpanded(true);
        NodeList nl = htmlDomElement.getElement().getChildNodes();
        // insert element children right after their parent, skipping non-element nodes
        int position = p+1;
        for (int i=0;i<nl.getLength();i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                HtmlDomElement child = new HtmlDomElement(element,htmlDomElement.getLevel()+1);
                add(position++,child);
            }
        }
    }
    /**
     * Collapses the row and removes its descendants depth first, each child's subtree before the
     * child. Rows are found through the elements map, so a child Element with no row is skipped
     * together with everything beneath it.
     */
    public void removeChildren(String id) {
        HtmlDomElement htmlDomElement = (HtmlDomElement)ids.get(id);
        if (htmlDomElement==null) return;
        htmlDomElement.setExpanded(false);
        NodeList nl = htmlDomElement.getElement().getChildNodes();
        for (int i=0;i<nl.getLength();i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                HtmlDomElement child = (HtmlDomElement)elements.get(node);
                if (child!=null) {
                    removeChildren(child.getId());
                    remove(child);
                }
            }
        }
    }
    public void addElement(HtmlDomElement parent,Element child) throws Exception {
        addElement(parent.getElement(),child);
    }
    /**
     * A parent without a row is rejected before the DOM is touched, so on failure neither the
     * document nor the list changes.
     */
    public void addElement(Element parent,Element child) throws Exception {
        HtmlDomElement htmlDomParent = getByElement(parent);
        if (htmlDomParent==null) throw new Exception("no HtmlDomElement for Element "+parent.getTagName());
        parent.appendChild(child);
        HtmlDomElement childHtmlDomElement = new HtmlDomElement(child,htmlDomParent.getLevel()+1);
        // the new last child goes below the rows of its parent's subtree
        int position = list.indexOf(htmlDomParent)+1;
        while (position<list.size() && get(position).getLevel()>htmlDomParent.getLevel()) position++;
        // E.g. a level-1 parent at index 2, level-2 rows at 3 and 4 and a level-1 row at 5 put the
        // new row at 5; a collapsed parent has no deeper rows after it, so the row goes right
        // after it.
        add(position,childHtmlDomElement);        
        
    }
    public String toString() {
        return list.toString();
    }
    
}
