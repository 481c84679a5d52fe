/*
 * Keeps a DOM text node's characters in serializable form and rebuilds them as a new text node of
 * a given document.
 */
package com.zensaza.xml;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class SerializableTextNode extends SerializableDomObject implements Serializable {
    
    String data;

    public SerializableTextNode(Text text) {
        data = text.getData();
        
    }
    public Text getText(Document document) {
        return (document.createTextNode(data));
    }
}
