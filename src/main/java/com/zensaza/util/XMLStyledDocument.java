/*
 * Syntax-colors XML text in a Swing text component by rescanning the whole document after each
 * change. insertString inserts with the "default" style and then rescans, and removeUpdate rescans
 * after deletions. doSyntaxColor walks the text one character at a time as a small state machine.
 * In it, context holds the state and d holds the start of the span not yet styled. At each
 * delimiter a span goes to setCharAttribute with a style name.
 */
package com.zensaza.util;

import com.zensaza.xml.CustomDOMTree;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public class XMLStyledDocument extends MyAbstractStyledDocument implements CaretListener {

    // contexts
    private static int NULL = 0;
    private static int COMMENT = 1;
    private static int TAG = 2;
    private static int ATTR = 3;
    private static int VALUE = 4;
    private static int TEXT = 5;
    private static int CDATA = 6;
    /**
     * The scan state is one of the constants above, and every doSyntaxColor(String) call resets it
     * to NULL.
     */
    private int context;
    /**
     * Holds the running count of '[' minus ']'. A second '[' inside CDATA, with the count below 3,
     * ends the "<![CDATA[" opener.
     */
    private int braceNum;

    public XMLStyledDocument(JTextComponent jTextcomponent, CustomDOMTree paramsDOMTree) throws Exception {
        super(jTextcomponent, paramsDOMTree, "xmlText");
        setDocumentListenerEnabled(true);
    }

    public void insertString(int offs, String text) throws BadLocationException {
        try {
            super.insertString(offs, text, getAttributeSet("default"));
            // The whole document is rescanned, not just the inserted range, because one character
            // can change the state of everything after it.
            doSyntaxColor();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void doSyntaxColor() {
        try {
            String text = getText(0, getLength());
            doSyntaxColor(text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void doSyntaxColor(String text) {
        // d marks where the pending span begins; each case styles from d up to the delimiter, then
        // moves d past it.
        int d = 0;
        context = NULL;
        braceNum = 0;
        boolean endTag = false;
        try {
            for (int i = 0; i < text.length(); i++) {
                switch (text.charAt(i)) {
                    case ' ':
                        if (context == TAG) {
                            setCharAttribute(d, i + 1, "tagName", false);
                            context = ATTR;
                            d = i + 1;
                        }
                        break;
                    case '=':
                        if (context == ATTR) {
                            setCharAttribute(d, i, "attribute", false);
                            // default for '='
                            setCharAttribute(i, i + 1, "default", false);
                            // d takes the index of '=' and i moves on one place. There is no
                            // break, so control falls into the quote case with context still ATTR,
                            // and the scan enters VALUE.
                            d = i++;
                        }
                    case '"':
                        if (context == ATTR) {
                            setCharAttribute(d, i + 1, "attribute", false);
                            context = VALUE;
                            d = i;
                            break;
                        }
                        if (context == VALUE) {
                            setCharAttribute(d, i + 1, "value", false);
                            context = ATTR;
                            d = i + 1;
                            break;
                        }
                        break;
                    // Trace for "<![CDATA[x]]>": '<' sets TAG with d=0, and the '[' at 2 switches
                    // to CDATA with d=2. The '[' at 8 makes braceNum 2, so 2..9 gets tagName. The
                    // "]]" pair then sends the scan back to TAG.
                    case '[':
                        // handles CDATA tags
                        braceNum++;
                        if (context == CDATA && braceNum < 3) {
                            context = CDATA;
                            setCharAttribute(d, i + 1, "tagName", false);
                            i++;
                            d = i;
                        } else {
                            context = CDATA;
                            d = i;
                        }
                        break;
                    case '<':
                        if (text.charAt(i + 1) == '!' &&
                                text.charAt(i + 2) == '-' &&
                                text.charAt(i + 3) == '-') {
                            // A comment stays in COMMENT until the next '>' of any kind, and its
                            // span starts at this '<'.
                            context = COMMENT;
                        } else {
                            // Text since the last '>' is styled "default" up to and including this
                            // '<', which the tag span starting here then covers again.
                            if (context == TEXT) {
                                setCharAttribute(d, i + 1, "default", false);
                            }
                            context = TAG;
                            if (text.charAt(i + 1) == '/') {
                                endTag = true;
                            } else {
                                endTag = false;
                            }
                        }
                        d = i;
                        break;
                    case '>':
                        if (context == COMMENT) {
                            setCharAttribute(d, i + 1, "comment", false);
                            context = NULL;
                        } else {
                            // Any '>' outside a comment closes the tag: everything from d through
                            // '>' takes tagName, and what follows counts as TEXT.
                            setCharAttribute(d, i + 1, "tagName", false);
                            context = TEXT;
                            if (i + 1 < text.length() && text.charAt(i + 1) == '/') {
                                endTag = true;
                            } else {
                                endTag = false;
                            }
                        }
                        d = i + 1;
                        break;
                    case ']':
                        braceNum--;
                        // Only a "]]" pair inside CDATA ends the section; both brackets take
                        // tagName and the state returns to TAG, so the next '>' closes it.
                        if (context == CDATA && text.charAt(i + 1) == ']') {
                            context = TAG;
                            setCharAttribute(i, i + 2, "tagName", false);
                            i++;
                            d = i;
                        } else {
                            context = CDATA;
                            setCharAttribute(d, i + 1, "default", false);
                            i++;
                        }
                        d = i;
                        break;
                }
            }
        } catch (Exception ex) {
            // sometimes on deletion : StringIndexOutOfBoundsException
            System.out.println("ERROR around " + text.substring(d) + "  context=" + context);
        }
    }

    public void insertUpdate(DocumentEvent evt) {
        // coloring of inserted text is done in insertString
        try {
            evt.getDocument().getText(0, getLength());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void removeUpdate(DocumentEvent evt) {
        try {
            // Deletions do not pass through insertString, so this listener rescans the full
            // remaining text to restyle it.
            String text = evt.getDocument().getText(0, getLength());
            doSyntaxColor(text);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void changedUpdate(DocumentEvent evt) {
    }

    public void caretUpdate(CaretEvent evt) {
    }

    /**
     * Returns true for any offset and text.
     */
    protected boolean parse(int offs, String text) {
        return true;
    }

    /**
     * Returns the text unchanged, so no completion is added.
     */
    protected String doCompletion(int offs, String text) {
        return text;
    }
}
