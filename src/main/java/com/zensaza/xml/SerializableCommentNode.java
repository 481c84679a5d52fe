/*
 * Keeps a DOM comment's text in serializable form and rebuilds it as a new comment of a given
 * document.
 */
package com.zensaza.xml;

import java.io.Serializable;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;

public class SerializableCommentNode extends SerializableDomObject implements Serializable {
    
    String data;

    public SerializableCommentNode(Comment comment) {
        data = comment.getData();
        
    }
    public Comment getComment(Document document) {
        return (document.createComment(data));
    }
}
