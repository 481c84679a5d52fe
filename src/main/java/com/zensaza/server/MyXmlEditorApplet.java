/*
 * Swing applet that creates an EditorPanel with itself as the argument in init(); the constructor
 * only calls an empty initComponents().
 */
package com.zensaza.server;

import com.zensaza.xmlEditor.EditorPanel;

import javax.swing.JApplet;

public class MyXmlEditorApplet extends JApplet {
	private EditorPanel editorPanel;
    
    public MyXmlEditorApplet() {
        initComponents();
    }
    
    /** Initializes the applet MyXmlEditorApplet */
    public void init() {
    	editorPanel = new EditorPanel(this);
    }
    
    private void initComponents() {
    }
    
}
