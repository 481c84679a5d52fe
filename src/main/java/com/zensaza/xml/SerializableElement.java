/*
 * Captures an element's tag name and attributes as serializable strings and rebuilds an element
 * with them in a given document; child nodes are not captured, so the rebuilt element starts
 * empty.
 */
package com.zensaza.xml;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SerializableElement extends SerializableDomObject implements Serializable {
    
    /**
     * Maps attribute name to value; rebuilding walks the keys in hash-table order, so attribute
     * order may differ from the source element.
     */
    Properties attributes = new Properties();
    String type;

    public SerializableElement(Element element) {
       type=element.getTagName();
       NamedNodeMap attrMap = element.getAttributes();
       for (int i = 0; i < attrMap.getLength(); i++) {
           Node node = attrMap.item(i);
           if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
               attributes.setProperty(((Attr)node).getName(), ((Attr)node).getValue());
           }
       }
    }
    
    public Element getElement(Document document) {
        Element element = document.createElement(type);
        Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            element.setAttribute(name, (String) attributes.get(name));
        }
        return element;
    }
    
}
