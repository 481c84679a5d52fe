/*
 * Loads test.xml from beside this class into a CustomDOMTree, looks up a personne element and then
 * its nom element, and prints that element's text; any exception is printed.
 */
package com.zensaza.xml;

import java.io.File;

import org.w3c.dom.Element;

public class Test {

    public static void main(String[] args) {
        try {
            String path = Test.class.getResource("test.xml").getFile();
            CustomDOMTree document = new CustomDOMTree(new File(path));
            
            Element personneNode = document.getFirstElement("personne", "id", "0", null);
            Element nomNode = document.getFirstElement("nom", personneNode);
            System.out.println (nomNode.getTextContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
