package com.zensaza.server;

import javax.swing.JFrame;

/**
 * Hosts MyXmlEditorApplet in a window, in place of the applet viewer that Java 17 no longer has.
 */
public class Launcher {

	public static void main(String[] args) {
		JFrame frame = new JFrame("MyXmlEditor");
		MyXmlEditorApplet applet = new MyXmlEditorApplet();
		frame.getContentPane().add(applet);
		applet.init();
		applet.start();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1000, 700);
		frame.setVisible(true);
	}
}
