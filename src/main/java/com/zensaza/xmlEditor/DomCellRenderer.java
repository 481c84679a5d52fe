/*
 * Renders each row of a JTree whose nodes are DefaultMutableTreeNode objects wrapping DOM nodes,
 * choosing icon, colour, font and label from the wrapped node's type. Icons come from the
 * constructor's map, keyed by tag name for elements and by fixed keys for text, comment and
 * fallback rows. One component is reused for every row, so each call restyles it from scratch.
 */
package com.zensaza.xmlEditor;

import com.zensaza.xml.CustomDOMTree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class DomCellRenderer extends DefaultTreeCellRenderer {

	public DomCellRenderer(Map icons){
		this.icons=icons;
	}
    private ImageIcon icon;
    private Map icons;
	private Color        elementColor=new Color(153,0,153);
	private Color        commentColor=Color.lightGray;
	private Color        textColor   =Color.blue;
	/**
	 * Longest text, CDATA or comment label kept before cutting; a 14-character comment shows as
	 * its first 10 characters followed by "...".
	 */
	private static int   MAX_LABEL_LENGTH  =10;
	private Font plainFont  = new Font("SansSerif",Font.PLAIN,12);
	private Font italicFont = new Font("SansSerif",Font.ITALIC,12);
   

    @Override
    public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean sel,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {

    	// Returns without calling the superclass, so the component keeps whatever the previous row
    	// set.
    	if ( ( tree == null ) || ( value == null) ) return this;
        super.getTreeCellRendererComponent(
                        tree, value, sel,
                        expanded, leaf, row,
                        hasFocus);
        // Resets the font because an earlier comment row may have left the shared component
        // italic.
        setFont(plainFont);
        if ( icons == null ){
        	return this;
        }
        // Every tree node must be a DefaultMutableTreeNode; any other node type makes this cast
        // throw ClassCastException.
        Object obj = ((DefaultMutableTreeNode)value).getUserObject();
        if ( obj instanceof Element ){
			String str = ((Element)obj).getTagName();
        	ImageIcon icon = (ImageIcon)icons.get(str);
        	// A tag with no icon of its own falls back to the "default" entry; if that is missing
        	// too, the superclass icon stays.
        	if ( icon == null ) icon = (ImageIcon)icons.get("default");
	        if ( icon != null){
	            setIcon( icon );
	        }
            String label = CustomDOMTree.getElementLabel((Element)obj);
            setForeground(elementColor);
            setText(label);
        } else if ( obj instanceof CDATASection ){
            // CDATASection extends Text in the DOM, so this branch must come before the Text test
            // or CDATA nodes would never reach it.
            String label = ((CDATASection)obj).getData();
        	icon = (ImageIcon)icons.get("textNode");
	        if ( icon != null){
	            setIcon( icon );
	        }
            setForeground(textColor);
	        if ( label.length() > MAX_LABEL_LENGTH ) label = label.substring(0,MAX_LABEL_LENGTH)+"...";
	        setText(label);
        } else if ( obj instanceof Text ){
            String label = ((Text)obj).getData();
        	icon = (ImageIcon)icons.get("textNode");
	        if ( icon != null){
	            setIcon( icon );
	        }
            setForeground(textColor);
	        if ( label.length() > MAX_LABEL_LENGTH ) label = label.substring(0,MAX_LABEL_LENGTH)+"...";
	        setText(label);
        } else if ( obj instanceof Comment ){
        	String label = ((Comment)obj).getData();
            setForeground(commentColor);
            setFont(italicFont);
        	icon = (ImageIcon)icons.get("comment");
	        if ( icon != null){
	            setIcon( icon );
	        }
	        if ( label.length() > MAX_LABEL_LENGTH ) label = label.substring(0,MAX_LABEL_LENGTH)+"...";
	        setText(label);
        } else {
        	// Other node types get the default icon but keep the superclass text and colour.
        	ImageIcon icon = (ImageIcon)icons.get("default");
	        if ( icon != null){
	            setIcon( icon );
	        }
        }

        return this;
    }


}
