/*
 * Holds a CDATA section's text in serializable form and rebuilds an equivalent section inside
 * whatever document is passed in.
 */
package com.zensaza.xml;

import java.io.Serializable;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;

public class SerializableCDataNode extends SerializableDomObject implements Serializable {
    
    String data;

    public SerializableCDataNode(CDATASection cdata) {
        data = cdata.getData();
        
    }
    public CDATASection getCDATASection(Document document) {
        return (document.createCDATASection(data));
    }
}
