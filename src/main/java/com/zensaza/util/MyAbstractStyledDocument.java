package com.zensaza.util;

import com.zensaza.xml.CustomDOMTree;

import java.awt.Color;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.w3c.dom.Element;

/**
 * Styled document of a text component: its named styles are read from the
 * parameters tree, every insertion goes through parse() and doCompletion(),
 * and the document can listen to its own changes.
 */
public abstract class MyAbstractStyledDocument extends DefaultStyledDocument implements DocumentListener {

	// attributes cannot change inside a notification: the listener calls are delivered once the change is complete
	private DocumentListener laterListener = new DocumentListener() {
		public void insertUpdate(DocumentEvent evt) {
			later(evt);
		}
		public void removeUpdate(DocumentEvent evt) {
			later(evt);
		}
		public void changedUpdate(DocumentEvent evt) {
			later(evt);
		}
	};

	/**
	 * @param c the text component that shows this document
	 * @param paramsDOMTree holds the styles: style elements with document, name, color, bold and italic attributes
	 * @param name only the styles whose document attribute is name are read
	 */
	public MyAbstractStyledDocument(JTextComponent c, CustomDOMTree paramsDOMTree, String name) {
		c.setDocument(this);
		Iterator it = paramsDOMTree.getElements("style", "document", name, null).iterator();
		while (it.hasNext()) {
			Element styleElement = (Element) it.next();
			Style style = addStyle(styleElement.getAttribute("name"), null);
			StyleConstants.setForeground(style, Color.decode(styleElement.getAttribute("color")));
			StyleConstants.setBold(style, styleElement.getAttribute("bold").equals("true"));
			StyleConstants.setItalic(style, styleElement.getAttribute("italic").equals("true"));
		}
	}

	/** @return the named style, or the default style */
	public AttributeSet getAttributeSet(String styleName) {
		Style style = getStyle(styleName);
		return style != null ? style : getStyle(StyleContext.DEFAULT_STYLE);
	}

	/** colours the characters from start to end (excluded) with the named style */
	public void setCharAttribute(int start, int end, String styleName, boolean replace) {
		setCharacterAttributes(start, end - start, getAttributeSet(styleName), replace);
	}

	public void setDocumentListenerEnabled(boolean enabled) {
		removeDocumentListener(laterListener);
		if (enabled) {
			addDocumentListener(laterListener);
		}
	}

	public void clear() throws BadLocationException {
		remove(0, getLength());
	}

	public void insertString(int offs, String text, AttributeSet a) throws BadLocationException {
		if (parse(offs, text)) {
			super.insertString(offs, doCompletion(offs, text), a);
		}
	}

	private void later(final DocumentEvent evt) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (evt.getType() == DocumentEvent.EventType.INSERT) {
					insertUpdate(evt);
				} else if (evt.getType() == DocumentEvent.EventType.REMOVE) {
					removeUpdate(evt);
				} else {
					changedUpdate(evt);
				}
			}
		});
	}

	/** @return true when text may be inserted at offs */
	protected abstract boolean parse(int offs, String text);

	/** @return the text to insert at offs in place of text */
	protected abstract String doCompletion(int offs, String text);
}
