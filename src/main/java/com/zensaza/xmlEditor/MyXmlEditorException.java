/*
 * Checked exception carrying only a message string, so callers must catch or declare it.
 */
package com.zensaza.xmlEditor;

public class MyXmlEditorException extends Exception {

	public MyXmlEditorException(String string) {
		super(string);
	}
}
