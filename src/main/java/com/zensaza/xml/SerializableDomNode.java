/*
 * Copies a DOM subtree into a tree of Serializable objects and rebuilds it as DOM nodes of a given
 * document. The constructor walks every child recursively, keeping one SerializableDomNode per
 * child in children and a type-specific object in ser for elements, CDATA, text and comments.
 * getDomNode rebuilds depth first, appending each rebuilt child to its parent.
 */
package com.zensaza.xml;

import java.io.Serializable;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SerializableDomNode implements Serializable {
    
    /**
     * Holds SerializableDomNode instances in DOM child order; it is empty for a leaf or for a node
     * made with the no-argument constructor.
     */
    Object[] children = new Object[0];
    SerializableDomObject ser;
    
    public SerializableDomNode() {
        
    }
    
    public SerializableDomNode(Node node) {
        // Other node types, such as processing instructions, leave ser null, but their children
        // are still captured.
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            ser = new SerializableElement((Element) node);
            break;
        case Node.CDATA_SECTION_NODE:
            ser = new SerializableCDataNode((CDATASection) node);
            break;
        case Node.TEXT_NODE:
            ser = new SerializableTextNode((Text) node);
            break;
        case Node.COMMENT_NODE:
            ser = new SerializableCommentNode((Comment) node);
            break;
        }
        NodeList nl = node.getChildNodes();
        children = new Object[nl.getLength()];
        
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            children[i] = new SerializableDomNode(n);
        }
    }
    /**
     * Generates Dom Node + children from this serializable Dom Node and its children
     * Needs a document to allow DOM implementation instantiation
     */
    public Node getDomNode(Document document) {
        // generate DOM node and serializable object specific to DOM node
        Node node = null;
        if (ser instanceof SerializableElement) {
            node = ((SerializableElement) ser).getElement(document);
        } else if (ser instanceof SerializableCDataNode) {
            node = ((SerializableCDataNode) ser).getCDATASection(document);
        } else if (ser instanceof SerializableTextNode) {
            node = ((SerializableTextNode) ser).getText(document);
        } else if (ser instanceof SerializableCommentNode) {
            node = ((SerializableCommentNode) ser).getComment(document);
        }
        // A null node, which comes from a null ser, drops this whole subtree, including any
        // children that were captured.
        if (node != null) {
            // attach to node all children
            for (int i = 0; i < children.length; i++) {
                SerializableDomNode child = (SerializableDomNode) children[i];
                Node childNode = child.getDomNode(document);
                if (childNode != null) node.appendChild(childNode); // processing instructions and entity references are not carried
            }
            return node;
        }
        return node;
    }
    
}
