/*
 * DOM tree built from a file, URL or nothing, with every constructor passing straight to
 * CustomDOMTree. It adds a way to label elements either by the inherited prefixed label or by
 * their name attribute.
 */
package com.zensaza.server;

import com.zensaza.xml.CustomDOMTree;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class SharedDOMTree extends CustomDOMTree {

	private Map lockedNodes = new HashMap();


    public SharedDOMTree() throws Exception{
        super();
    }

    public SharedDOMTree(File file) throws Exception {
        super(file);
    }
    public SharedDOMTree(File file,boolean validate) throws Exception {
        super(file,validate);
    }
    public SharedDOMTree(URL url) throws Exception {
        super(url);
    }
    public SharedDOMTree(URL url,boolean validate) throws Exception {
        super(url,validate);
    }
    /**
     * When preffixed is true the label comes from CustomDOMTree's static helper; otherwise it is
     * the element's name attribute, which the DOM API returns as an empty string when absent.
     */
    public String getElementLabel(Element element, boolean preffixed) {
        if (preffixed) {
            return CustomDOMTree.getElementLabel(element);
        } else {
            return element.getAttribute("name");
        }
    }

}
