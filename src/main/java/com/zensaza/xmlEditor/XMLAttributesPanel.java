/*
 * Swing panel that edits one DOM node in place: for an Element it builds one row per attribute,
 * and for a text, comment or CDATA node it shows the node's text in a text area. Both views sit in
 * a JLayeredPane, and each edit method moves the matching view to the front. Edits reach the DOM
 * only when validateInput runs, either on request or when the mouse leaves the attribute rows; it
 * saves character data or copies every row's value into the element's attributes. The validator
 * given to the constructor is cast to EditorPanel for messages, icons and the annotation symbol.
 * The panel is the drop listener for the content area and for each attribute text field, and an
 * inner modal dialog gives a larger view of one field's text.
 */
package com.zensaza.xmlEditor;

import com.zensaza.util.ActionManager;
import com.zensaza.util.Actions;
import com.zensaza.util.AttributesValidator;
import com.zensaza.util.Util;
import com.zensaza.xml.AttributeDef;
import com.zensaza.xml.CustomDOMTree;
import com.zensaza.xml.MySchema;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 *
 * A JPanel to edit the attributes of one Element, or the content of a text
 * node, comment or CDATA section.
 *
 */
public class XMLAttributesPanel extends JPanel implements
		DropTargetListener, ActionManager {

	/**
	 * Receives the OK hooks and is cast to EditorPanel wherever messages, icons or the annotation
	 * symbol are needed, so it must be an EditorPanel.
	 */
	private AttributesValidator validator;

	/**
	 * Maps an attribute name to its String[] of allowed values; rebuilt by updateModel from the
	 * schema and set to null when the element has no schema definitions.
	 */
	private Map listsofValues;

	// for the drop targets that are in an inner class
	XMLAttributesPanel xmlAttributesPanel;
	// the dialog which allows a larger view of a text field
	private TextFieldEditor textFieldEditor;

	/**
	 * The scrolling panel of attribute rows; validateInput casts each of its children to
	 * AttributeEditor.
	 */
	private AttributesPanel attributesPanel;

	/**
	 * Makes this panel the drop listener for the content text area.
	 */
	private DropTarget dropTarget3;

	/**
	 * Actions calls back into executeAction with the name under which a component was registered.
	 */
	private Actions actions = new Actions(this);
	private JPopupMenu currentPopupMenu = new JPopupMenu();

	/**
	 * The edit methods set one of these two and set the other to null, which is how validateInput
	 * knows which view to save.
	 */
	private Element currentElement;

	private CharacterData currentCharacterData;

	private MySchema schema;

	private boolean directStringInput = true;

	/**
	 * Annotation text scanned by editAttributeAnnotation; each entry starts with the annotation
	 * symbol, a space and the attribute name.
	 */
	private String elementAnnotations;

	/**
	 * Placed before a node's text only when the display string already holds text.
	 */
	private String textNodeSeparator = "\n";

	/**
	 * initComponents must run before AttributesPanel is built, because its constructor installs
	 * itself in jScrollPane1.
	 */
	public XMLAttributesPanel(AttributesValidator validator) {
		this.validator = validator;
		initComponents();
		// The content area stays read-only until editTextNode loads a node; saveCData relies on
		// this to tell a loaded, emptied area from an unused one.
		jTextAreaContent.setEditable(false);
		actions.registerAction(currentPopupMenu, "Clear");

		dropTarget3 = new DropTarget(jTextAreaContent, this);

		textFieldEditor = new TextFieldEditor();
		attributesPanel = new AttributesPanel();

		xmlAttributesPanel = this; // for the dropTargets that are in an
									// internal class

		
		
		actions.registerAction(jComboBoxColor, "color black"); 
		// Each name starts with the six-character prefix "color " or "style ", which executeAction
		// cuts off, so "color blue" becomes "blue".
		actions.registerAction(jComboBoxColor, "color blue"); 
		actions.registerAction(jComboBoxColor, "color red"); 
		actions.registerAction(jComboBoxColor, "color green");
		
		actions.registerAction(jComboBoxStyle, "style normal");
		actions.registerAction(jComboBoxStyle, "style italic");
		actions.registerAction(jComboBoxStyle, "style bold");

	}

	/**
	 * A JLayeredPane has no layout manager, so both views get the panel's current size by hand on
	 * each edit call.
	 */
	private void initPanelsSize() {
		jPanelElement.setSize(getSize());
		jPanelTextNode.setSize(getSize());
	}

	/**
	 * Rebuilds the attribute rows for the element and raises the element view to position 0, the
	 * front of the shared default layer.
	 */
	public void editElement(Element element, MySchema aschema) {
		initPanelsSize();
		currentElement = element;
		currentCharacterData = null;
		schema = aschema;
		String label = CustomDOMTree.getElementLabel(element);
		jLabel1.setText(label);

		attributesPanel.updateModel(element, schema);

		jLayeredPane1.setPosition(jPanelElement, 0);

	}

	/**
	 * Loads text and comment data as they are; CDATA is shown with markup characters as entities,
	 * which saveCData turns back on save. Other node types leave the area empty.
	 */
	public void editTextNode(CharacterData charData, MySchema aSchema) {
		currentCharacterData = charData;
		currentElement = null;
		initPanelsSize();
		jTextAreaContent.setText("");
		jTextAreaContent.setEditable(true);
		jLayeredPane1.setPosition(jPanelTextNode, 0);

		String str = "";
		int type = charData.getNodeType();
		if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE) {
			if (str.length() > 0)
				str += textNodeSeparator;
			str += charData.getData();
		}
		else if (type == Node.CDATA_SECTION_NODE) {
			// escape markup characters for display
			StringBuffer sb = new StringBuffer(((Text) charData).getData());
			// After each replacement j jumps past the inserted entity so its characters are not
			// scanned again: "a<b" becomes "a&lt;b", with j moving from 1 to 4 and the loop step
			// taking it to 5.
			for (int j=0; j< sb.length(); j++) {
				if (sb.charAt(j)=='<') {
					sb.setCharAt(j, '&');
					sb.insert(j+1, "lt;");
					j=j+3;
				}
				else if (sb.charAt(j)=='>') {
					sb.setCharAt(j, '&');
					sb.insert(j+1, "gt;");
					j=j+3;
				}
				else if (sb.charAt(j)=='&') {
					sb.setCharAt(j, '&');
					sb.insert(j+1, "amp;");
					j=j+4;
				}
				
			}
			if (str.length() > 0)
				str += textNodeSeparator;
			str += sb.toString();
		}


		jTextAreaContent.setText(str);
	}

	/**
	 * clearTextArea == true if we are going to dite elsewhere
	 * 
	 */
	public void saveCData(boolean clearTextArea) {
		// The text is read before the area may be cleared below.
		String str = jTextAreaContent.getText();
		boolean shown = jTextAreaContent.isEditable(); // the area holds the node's text, maybe emptied by the user
		if (clearTextArea) {
			jTextAreaContent.setText("");
			jTextAreaContent.setEditable(false);
		}
		// Returns without writing only when the area is empty and was read-only, that is, no node
		// was loaded into it; an area the user emptied still writes empty data.
		if (str.length() == 0 && !shown)
			return;

		int type = currentCharacterData.getNodeType();
		if (type == Node.TEXT_NODE || type == Node.COMMENT_NODE) {
			
			currentCharacterData.setData(str);
		} else if (type == Node.CDATA_SECTION_NODE) {
			// &amp; is undone last, so text typed as &amp;lt; is stored as &lt; and not as <.
			str = Util.replace(str, "&lt;", "<");
			str = Util.replace(str, "&gt;", ">");
			str = Util.replace(str, "&amp;", "&");
			((Text) currentCharacterData).setData(str);
		}

		if (type == Node.COMMENT_NODE)
			((Comment) currentCharacterData).setData(str);
	}

	/**
	 * Leaves the content area read-only and removes every attribute row, so a later save has
	 * nothing to write back.
	 */
	public void clear() {
		jTextAreaContent.setText("");
		jTextAreaContent.setEditable(false);
		jLabel1.setText("");
		attributesPanel.requestFocus();
		attributesPanel.removeAll();
		currentElement = null;
	}

	/**
	 * A name matches when it starts with the prefix (indexOf returns 0); any name returns true.
	 */
	public boolean executeAction(String actionName, ActionEvent evt) {
		if (actionName.equals("Clear")) {
		}
		
		if (actionName.indexOf("color") == 0)
			setSelectedTextColor(actionName.substring(6));
		if (actionName.indexOf("style") == 0)
			setSelectedTextStyle(actionName.substring(6));
		return true;
	}

	/**
	 * Wraps the selected text in <font color=X>...</font>, first removing one font tag already in
	 * the selection; with no selection nothing changes.
	 */
	private void setSelectedTextColor(String color) {
		String str, start;
		int sel_start, sel_end;
		sel_start = jTextAreaContent.getSelectionStart();
		sel_end = jTextAreaContent.getSelectionEnd();
		str = jTextAreaContent.getSelectedText();
		if (sel_end - sel_start > 0) {
			start = "<font";
			int oldColorStart = str.indexOf(start);
			if (oldColorStart > -1) {
				// strip old color if present
				int oldColorStart2 = str.indexOf("> ", oldColorStart);
				if (oldColorStart2 > -1) {
					str = str.substring(0, oldColorStart)
							+ str.substring(oldColorStart2 + 1);
					int oldColorEnd = str.indexOf("</font>");
					if (oldColorEnd > -1) {
						str = str.substring(0, oldColorEnd)
								+ str.substring(oldColorEnd + 7);
					}
				}
				jTextAreaContent.replaceSelection(str);
				// Reselecting the stripped text makes the wrap below replace it instead of
				// inserting at the caret.
				jTextAreaContent.select(sel_start, sel_start + str.length());
			}
			jTextAreaContent.replaceSelection("<font color=" + color + ">"
					+ str + "</font>");

		}

	}
	
	private void setSelectedTextStyle(String style) {
		
	}

	public void actionsEnable() {
	}

	/**
	 * Builds a title label above a layered pane holding the attributes view and the text-node
	 * view; both start with bounds (0,0,-1,-1) until initPanelsSize sizes them.
	 */
	private void initComponents() {// GEN-BEGIN:initComponents
		jLabel1 = new JLabel();
		jLayeredPane1 = new JLayeredPane();
		jPanelElement = new JPanel();
		jLabel2 = new JLabel();
		jScrollPane1 = new JScrollPane();
		jPanelTextNode = new JPanel();
		jPanel1 = new JPanel();
		jLabel3 = new JLabel();
		jSeparator1 = new JSeparator();
		jLabel4 = new JLabel();
		jComboBoxColor = new JComboBox();
		jLabel5 = new JLabel();
		jComboBoxStyle = new JComboBox();
		jScrollPane2 = new JScrollPane();
		jTextAreaContent = new JTextArea();

		setLayout(new BorderLayout());

		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel1.setText("...");
		add(jLabel1, BorderLayout.NORTH);

		jPanelElement.setLayout(new BorderLayout());

		jPanelElement.setPreferredSize(new Dimension(0, 0));
		jLabel2.setFont(new Font("Dialog", Font.ITALIC, 12));
		jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel2.setText("Attributes");
		jLabel2.setHorizontalTextPosition(SwingConstants.CENTER);
		jPanelElement.add(jLabel2, BorderLayout.NORTH);

		// The AttributesPanel constructor later becomes this scroll pane's view.
		jScrollPane1.setPreferredSize(new Dimension(500, 200));
		jPanelElement.add(jScrollPane1, BorderLayout.CENTER);

		jPanelElement.setBounds(0, 0, -1, -1);
		jLayeredPane1.add(jPanelElement, JLayeredPane.DEFAULT_LAYER);

		jPanelTextNode.setLayout(new BorderLayout());

		jPanelTextNode.setPreferredSize(new Dimension(0, 0));
		jLabel3.setFont(new Font("Dialog", Font.ITALIC, 12));
		jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel3.setText("Content");
		jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
		jPanel1.add(jLabel3);

		jSeparator1.setOrientation(SwingConstants.VERTICAL);
		jPanel1.add(jSeparator1);

		jLabel4.setFont(new Font("Dialog", Font.ITALIC, 12));
		jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel4.setText("Color");
		jLabel4.setHorizontalTextPosition(SwingConstants.CENTER);
		jPanel1.add(jLabel4);

		jComboBoxColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jComboBoxColorActionPerformed(evt);
			}
		});

		jPanel1.add(jComboBoxColor);

		jLabel5.setFont(new Font("Dialog", Font.ITALIC, 12));
		jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel5.setText("Style");
		jLabel5.setHorizontalTextPosition(SwingConstants.CENTER);
		jPanel1.add(jLabel5);

		jPanel1.add(jComboBoxStyle);

		jPanelTextNode.add(jPanel1, BorderLayout.NORTH);

		// Both scroll bars stay visible even when the text fits.
		jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		jScrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPane2.setPreferredSize(new Dimension(500, 200));
		jTextAreaContent.setBackground(new Color(204, 255, 255));
		jScrollPane2.setViewportView(jTextAreaContent);

		jPanelTextNode.add(jScrollPane2, BorderLayout.CENTER);

		jPanelTextNode.setBounds(0, 0, -1, -1);
		jLayeredPane1.add(jPanelTextNode, JLayeredPane.DEFAULT_LAYER);

		add(jLayeredPane1, BorderLayout.CENTER);

	}// GEN-END:initComponents

	private void jButtonCancelActionPerformed(ActionEvent evt) {
		this.setVisible(false);
	}

	/**
	 * validateInput writes the edits before the validator's hook is asked, and once more after it
	 * returns true; when it returns false the panel stays visible.
	 */
	private void jButtonOKActionPerformed(ActionEvent evt) {
		validateInput();
		if (validator.doBeforeInputValidation()) {
			validateInput();
			validator.doAfterInputValidation();
			this.setVisible(false);
		}
	}

	private void jComboBoxColorActionPerformed(ActionEvent evt) {
	}


	/**
	 * Returns null when no value lists are loaded, the name is null or the name has no list;
	 * otherwise a fixed-size list view of the stored array.
	 */
	List getValuesList(String fieldName) {
		if (listsofValues == null)
			return null;
		if (fieldName == null)
			return null;
		String[] values = (String[]) listsofValues.get(fieldName);
		if (values == null)
			return null;
		return Arrays.asList(values);
	}

	/**
	 * Returns the simple class name of the object: class "a.b.Elem" gives "Elem", a class with no
	 * package gives its whole name, and null gives "".
	 */
	private String getelementName(Object element) {
		if (element == null)
			return "";
		String elementName = element.getClass().getName();
		int p = elementName.lastIndexOf('.');
		if (p == -1)
			return elementName;
		return elementName.substring(p + 1);
	}

	public boolean doBeforeInputValidation() {
		// overloadable template method
		return true;
	}

	public void doAfterInputValidation() {
		// overloadable template method
	}

	public void doOnAttributesCancel() {
		// overloadable template method
	}

	/**
	 * DropTargetListener implementation
	 */
	public void dragEnter(DropTargetDragEvent e) {
		// Accepts move or copy (the two flags add to ACTION_COPY_OR_MOVE) only over the content
		// area or an attribute text field; elsewhere the drag is left unaccepted.
		System.out.println("dragEnter");
		Component target = e.getDropTargetContext().getComponent();
		if (target == jTextAreaContent || target instanceof JTextField)
			e.acceptDrag(DnDConstants.ACTION_MOVE + DnDConstants.ACTION_COPY);
	}

	public void dragExit(DropTargetEvent e) {
		System.out.println("dragExit");

	}

	public void dragOver(DropTargetDragEvent e) {
	}

	public void dropActionChanged(DropTargetDragEvent e) {
	}

	public void drop(DropTargetDropEvent e) {
		System.out.println("drop");
		Component target = e.getDropTargetContext().getComponent();
		try {
			// Get the transfer
			Transferable transferable = e.getTransferable();
			if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				// The drop is accepted before the data is read, as AWT drag and drop requires
				// before getTransferData.
				e.acceptDrop(DnDConstants.ACTION_MOVE);
				String str = (String) transferable
						.getTransferData(DataFlavor.stringFlavor);
				if (target == jTextAreaContent) {
					if (str != null) {
						// The dropped text plus one space goes in at the caret, and the caret then
						// moves to the end of the whole text.
						jTextAreaContent.insert(str + " ", jTextAreaContent
								.getCaretPosition());
						jTextAreaContent.setCaretPosition(jTextAreaContent
								.getText().length());
					}
					jTextAreaContent.requestFocus();
					e.getDropTargetContext().dropComplete(true);
					return;
				}
				else if (target instanceof JTextField) {
					// append the value of the dropped name="..." attribute
					int p = str.indexOf(" name=");
					if (p > -1) {
						int r = str.indexOf("\"", p + 6);
						if (r < 0)
							r = str.indexOf("'", p + 6);
						if (r > -1) {
							int q = str.indexOf("\"", r + 1);
							if (q < 0)
								q = str.indexOf("'", r + 1);
							if (q > -1) {
								String value = str.substring(r + 1, q);
								value = ((JTextField) target).getText()
										+ value;
								((JTextField) target).setText(value);
								((JTextField) target).requestFocus();
								e.getDropTargetContext().dropComplete(true);
								return;
							}
						}
					}
				}
			}
			// if we reach here we didn't get a match
			e.rejectDrop();
			return;
		} catch (IOException io) {
			// A failed read is printed and the drop rejected, so the target stays unchanged.
			io.printStackTrace();
			System.err.println("Exception" + io.getMessage());
			e.rejectDrop();
		} catch (UnsupportedFlavorException ufe) {
			ufe.printStackTrace();
			System.err.println("Exception" + ufe.getMessage());
			e.rejectDrop();
		}
	}


	/**
	 * Writes the edited content back to the current node and reports missing
	 * required attributes with a message.
	 *
	 */

	public boolean validateInput() {
		// Keeps the content area as it is, so editing can go on after the save.
		return validateInput(false);
	}

	/**
	 * Saves character data first, then copies each row into the element: an empty value removes
	 * the attribute, and if it is required adds a line such as "attribute id is required" to the
	 * message. Returns false only when such a message exists; otherwise the message line is
	 * cleared.
	 */
	public boolean validateInput(boolean clearTextArea) {
		if (currentCharacterData != null)
			saveCData(clearTextArea);
		if (currentElement != null) {
			if (attributesPanel == null)
				return true;

			String message = "";
			Component[] attrsEditors = attributesPanel.getComponents();
			for (int i = 0; i < attrsEditors.length; i++) {
				AttributeEditor attributeEditor = (AttributeEditor) attrsEditors[i];
				String label = attributeEditor.getFieldName();
				String value = attributeEditor.getValue();
				if (label == null || value == null)
					currentElement.removeAttribute(label);
				// DOM getAttribute returns an empty string, not null, for a missing attribute, so
				// every empty value takes this branch.
				if (value.equals("")
						&& currentElement.getAttribute(label) != null) {
					currentElement.removeAttribute(label);
					if (attributeEditor.isRequired())
						message += "attribute " + label + " is required\n";
				} else
					currentElement.setAttribute(label, value);
			}
			if (message.length()>0) {
				((EditorPanel)validator).setMessage(message, true);
				return false;
			}
		}
		((EditorPanel)validator).setMessage("", true);		
		return true;
	}

	// access
	public JTextArea getjTextAreaContent() {
		return jTextAreaContent;

	}

	public void setTextAreaContent(String text) {
		jTextAreaContent.setText(text);
	}

	public void setTitle(String text) {
		jLabel1.setText(text);

	}

	public String getElementAnnotations() {
		return elementAnnotations;
	}

	public void setElementAnnotations(String elementAnnotations) {
		this.elementAnnotations = elementAnnotations;
	}

	/**
	 * Orders attribute definitions with required ones first, then the one named "name", then by
	 * name: optional b, optional name and required a sort as a, name, b. Objects that are not
	 * AttributeDef compare as equal.
	 */
	class MyattributesComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			if (obj1 instanceof AttributeDef && obj2 instanceof AttributeDef) {

				AttributeDef attrDef1 = (AttributeDef) obj1;
				AttributeDef attrDef2 = (AttributeDef) obj2;

				if (attrDef1.required == true && attrDef2.required == false)
					return -1;
				if (attrDef2.required == true && attrDef1.required == false)
					return 1;
				if (attrDef2.name.equals("name"))
					return attrDef1.name.equals("name") ? 0 : 1;
				if (attrDef1.name.equals("name"))
					return -1;
				return (attrDef1.name.compareTo(attrDef2.name));

			} else
				return 0;
		}
	}

	/**
	 * Shows the annotation of one attribute as HTML with its first word bold and underlined, or an
	 * empty message when none is found. Example with symbol "@" and annotations "@ id the key @
	 * ref link": p=0, q=13, and "id" gives "<B><u>id</u></B> the key ".
	 */
	private void editAttributeAnnotation(String attributeName) {

		// check if there is an annotation
		String str = ((EditorPanel) validator).getAttributeAnnotationSymbol();
		String annotation = "";

		if (elementAnnotations != null) {
			int p = elementAnnotations.indexOf(str + " " + attributeName);
			if (p > -1) {
				// The next entry is searched from p+2 so the match at p itself is skipped; with no
				// further entry the annotation runs to the end.
				int q = elementAnnotations.indexOf(str, p + 2);
				if (q < 0)
					q = elementAnnotations.length();
				annotation = elementAnnotations.substring(p + str.length() + 1,
						q);
				int s = annotation.indexOf(" ");
				if (s > -1)
					annotation = "<B><u>"
							+ annotation.substring(0, s)
							+ "</u></B> "
							+ annotation.substring(s + 1);
			}
		}
		((EditorPanel) validator).setMessage(annotation, false);

	}

	/**
	 * One field of the editor
	 *
	 */
	class AttributeEditor extends JPanel {
		/**
		 * Row height in pixels, shared by the strut, labels and button.
		 */
		int heigth = 20;
		String fieldName;
		JTextField textField;
		JComboBox comboBox;
		boolean isRequired;
		Map icons;

		/**
		 * line holds three entries: "r" for a required attribute, the attribute name and its
		 * current value, which must not be null. Values are copied out here, so callers may reuse
		 * the array.
		 */
		public AttributeEditor(String[] line) {

			icons = ((EditorPanel)validator).getIcons();
			add(Box.createVerticalStrut(heigth));

			setAlignmentX(0.5f);
			if (line[0].equals("r")) {
				setBackground(new Color(204, 204, 255));
				isRequired = true;
			} else
				setBackground(new Color(204, 204, 255));

			// add label
			fieldName = line[1];
			String value = line[2];
			JLabel label = new JLabel(fieldName);
			if (isRequired)
				label.setFont(new Font(null, Font.BOLD, 12));
			else
				label.setFont(new Font(null, Font.PLAIN, 12));
			label.setForeground(new Color(0, 102, 102));
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			label.setPreferredSize(new Dimension(120, heigth));
			add(label);
			JLabel rvLabel = new JLabel();
			// add icon label

			if (isRequired) {
				Icon icon = (Icon) icons.get("requiredAttr");
				rvLabel.setIcon(icon);
			}
			rvLabel.setPreferredSize(new Dimension(20, heigth));
			add(rvLabel);
			// The value list must be in listsofValues before the row is built; with a list the row
			// gets a combo box, otherwise a text field and a "..." button.
			List list = getValuesList(fieldName);
			if (list != null) { // field is a combo box
				comboBox = new JComboBox();
				// The leading empty item lets the user pick no value, which validateInput turns
				// into removing the attribute.
				comboBox.addItem("");

				ListIterator li = list.listIterator();
				while (li.hasNext()) {
					String choice = (String) li.next();
					comboBox.addItem(choice);
				}
				// With an empty value the empty first item stays selected.
				if (value.length() > 0)
					comboBox.setSelectedItem(value);
				comboBox.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						// Enter always moves on; while the popup is open the arrow keys are left
						// to the combo box, otherwise up and down move between rows.
						if (e.getKeyChar() == '\n')
							editNext();
						else if (comboBox.isPopupVisible())
								; // let JComboBox handle the key itself
						
						else if (e.getKeyCode() == KeyEvent.VK_UP)
							editPrevious();
						else if (e.getKeyCode() == KeyEvent.VK_DOWN)
							editNext();
					}

				});
				add(comboBox);
				comboBox.setBackground(Color.white);
				comboBox.setFont(new Font(null, Font.PLAIN, 12));
				comboBox.setPreferredSize(new Dimension(400, 20));
				add(Box.createHorizontalStrut(heigth));
			} else { // field is a text field
				textField = new JTextField(value);
				// accept drops on the text field
				new DropTarget(textField, xmlAttributesPanel);
				textField.setPreferredSize(new Dimension(400, 20));
				add(textField);
				JButton button = new JButton("...");
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Opens the larger editor 30 pixels above the field's screen position.
						Point p = textField.getLocationOnScreen();
						editText(new Point(p.x, p.y - 30));
					}

				});
				button.setPreferredSize(new Dimension(heigth, 20));
				add(button);
				// Enter and down move to the next row, up to the previous one, and right arrow
				// opens the larger editor.
				textField.addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.getKeyChar() == '\n')
							editNext();
						else if (e.getKeyCode() == KeyEvent.VK_UP)
							editPrevious();
						else if (e.getKeyCode() == KeyEvent.VK_DOWN)
							editNext();
						else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
							Point p = textField.getLocationOnScreen();
							editText(new Point(p.x, p.y - 30));
						}
					}

				});
			}

		}

		/**
		 * The dialog is modal, so edit returns only after it is hidden; its text is then copied
		 * into the field and focus moves to the next row.
		 */
		private void editText(Point p) {	
			textFieldEditor.setLocation(p);
			textFieldEditor.edit(this);
			textField.setText(textFieldEditor.getValue());
			editNext();
		}

		/**
		 * Text field text, the combo's selected item, or "" when the row has neither.
		 */
		String getValue() {	
			if (textField!=null)
				return textField.getText();
			if (comboBox!=null)
				return (String)comboBox.getSelectedItem();
			return "";
		}

		String getFieldName() {	
			return fieldName;
		}

		boolean isRequired() {	
			return isRequired;
		}

		/**
		 * A combo row also opens its popup, so the value list is shown as soon as the row is
		 * reached.
		 */
		void focus(){
			if (textField!=null)
				textField.requestFocus();
			if (comboBox!=null) {
				comboBox.requestFocus();
				comboBox.showPopup();
			}
		}
		
		/**
		 * Both directions wrap around at the ends of the row list.
		 */
		void editNext() {
			attributesPanel.editNextAttribute(this, false);
		}
		void editPrevious() {
			attributesPanel.editNextAttribute(this, true);
		}
		
		
	}

	class AttributesPanel extends JPanel {
		int currentAttr = 0;

		/**
		 * The large fixed preferred height gives the scroll pane room to scroll; the cast holds
		 * because a JPanel's default layout is FlowLayout, and a zero vertical gap stacks rows
		 * with no space between them.
		 */
		AttributesPanel() {
			setBackground(new Color(204, 204, 255));
			setPreferredSize(new Dimension(500, 10000));
			FlowLayout layout = (FlowLayout) getLayout();
			layout.setVgap(0);
			jScrollPane1
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			jScrollPane1.setViewportView(this);

			addMouseListener(new MouseAdapter() {
				public void mouseExited(MouseEvent evt) {
					// Leaving the rows with the mouse writes every value back to the element
					// without clearing the content area.
					validateInput(false);
				}
			});

			// listening for movements inside the panel
			addMouseMotionListener(new MouseMotionAdapter() {
				// Hovering over a row shows that attribute's annotation in the message line.
				public void mouseMoved(MouseEvent me) {
					Point p = me.getPoint();
					Component comp = getComponentAt(p);
					if (!(comp instanceof AttributeEditor))
						return;

					AttributeEditor editor = (AttributeEditor) comp;
					String currentFieldName = editor.getFieldName();

					// show the annotation of the attribute under the mouse
					if (currentFieldName == null)
						return;
					editAttributeAnnotation(currentFieldName);
				}

			});
		}

		// we clear and reload the dynamic panel w/ fields drawn from the element
		void updateModel(Object obj, MySchema aSchema) {
			int i;
			requestFocus();
			removeAll();

			// extracting names and values from the XML object
			
			List types = new ArrayList();

			List editables = new ArrayList();

			if (obj instanceof Element) {
				Element element = (Element) obj;
				
				// One array is reused for every row; AttributeEditor copies its entries in its
				// constructor.
				String[] line = new String[3];
				
				NamedNodeMap nl = element.getAttributes();
				List attributeDefs;
				if (aSchema != null
						&& (attributeDefs = aSchema
								.getAttributeDefs(element.getTagName())) != null) {
					Collections.sort(attributeDefs,
							new MyattributesComparator());
					ListIterator li = attributeDefs.listIterator();
					listsofValues = new HashMap();

					for (i = 0; li.hasNext(); i++) {
						
						AttributeDef attrDef = (AttributeDef) li.next();
						Attr attr = (Attr) nl.getNamedItem(attrDef.name);
						
						// Stored before the row is built, because the AttributeEditor constructor
						// reads it.
						if (attrDef.listOfValues!=null)
							listsofValues.put(attrDef.name, attrDef.listOfValues);
							
						String value = "";
						if (attr != null)
							value = attr.getValue();
						types.add("String");
						// field names and values
						if (attrDef.required) // added for icons
							line[0] = "r";
						else
							line[0] = "";
						line[1] = attrDef.name;
						line[2] = value;

						editables.add(new Boolean(true));
						AttributeEditor attrEditor = new AttributeEditor(line);
						add(attrEditor);
						if (i==0)
							attrEditor.focus();
					}
				} else {
					listsofValues = null; // no value lists left from the element edited before
					for (i = 0; i < nl.getLength(); i++) {

						Attr attr = (Attr) nl.item(i);
						line[0] = "";
						line[1] = attr.getName();
						line[2] = attr.getValue();
						types.add("String");
						editables.add(new Boolean(true));
						AttributeEditor attrEditor = new AttributeEditor(line);
						add(attrEditor);
						if (i==0)
							attrEditor.focus();
					}

				}
			}
		}
	
		
		/**
		 * Moves focus from the given row to its neighbour with wrap-around: with 3 rows, next from
		 * index 2 gives 0 and previous from 0 gives 2. Wrapping forward also scrolls to the top; a
		 * row not in the panel changes nothing.
		 */
		void editNextAttribute(AttributeEditor currentEditor, boolean previous) {
			Component[] comps = getComponents();
			int i;
			for (i=0; i<comps.length; i++) {
				if (comps[i]==currentEditor) {
					if (previous) {
						if (--i<0)
							i = comps.length-1;
					}
					else {
						if (++i==comps.length) {
							i=0;
							jScrollPane1.scrollRectToVisible(new Rectangle(0,0,10,10));
						}
					}
					((AttributeEditor) comps[i]).focus();
					return;
				}
			}
		}
		
	}

	// extra dialog to edit text of a text field
	class TextFieldEditor extends JDialog {
		/**
		 * Holds the text being edited; its content is read back by getValue after the dialog
		 * closes.
		 */
		JTextArea textArea;

		// set from the AttributeEditor by the editText() method
		AttributeEditor currentAttrEditor;

		JScrollPane textDialogScrollPane;

		/**
		 * The dialog is modal, so showing it blocks the caller until one of the buttons or
		 * Ctrl+Enter hides it.
		 */
		TextFieldEditor() {
			
			setModal(true);
			setSize(500, 400);
			textArea = new JTextArea(500, 500);
			textArea.setPreferredSize(new Dimension(30000, 40000));

			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseMoved(MouseEvent me) {

				}

			});

			textArea.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {

					// Ctrl+Enter moves to the next attribute and closes the dialog
					if (e.getModifiers() == InputEvent.CTRL_MASK
							&& e.getKeyChar() == '\n') {
						attributesPanel.editNextAttribute(currentAttrEditor, false);							
						setVisible(false);
					} 

				}
			});

			textDialogScrollPane = new JScrollPane();
			textArea.setPreferredSize(getSize());
			textDialogScrollPane.setViewportView(textArea);
			this.getContentPane().add(textDialogScrollPane, BorderLayout.CENTER);

			JPanel panel1 = new JPanel();
			final JButton textEditorOK = new JButton("OK");
			textEditorOK.setMnemonic('s');
			final JButton textEditorCancel = new JButton("Cancel");
			panel1.add(textEditorOK);
			panel1.add(textEditorCancel);
			getContentPane().add(panel1, BorderLayout.SOUTH);

			textEditorOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {

					// Hiding returns control to editText, which copies this text into the field.
					setVisible(false);
				}
			});
			textEditorCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					textArea.setText(currentAttrEditor.getValue()); // editText keeps the field's value
					setVisible(false);
				}
			});

		}

		/**
		 * Loads the row's value with both scroll bars at the start, then shows the dialog,
		 * blocking until it is hidden.
		 */
		void edit(AttributeEditor attrEditor) {
			currentAttrEditor = attrEditor;
			setTitle("field : " + attrEditor.getFieldName());
			textDialogScrollPane.getHorizontalScrollBar().setValue(0); //always show start of the text
			textDialogScrollPane.getVerticalScrollBar().setValue(0); //always show start of the text
			textArea.setText(attrEditor.getValue());
			textArea.requestFocus();
			textFieldEditor.setVisible(true);
		}

		String getValue() {
			return textArea.getText();
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JComboBox jComboBoxColor;
	private JComboBox jComboBoxStyle;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	/**
	 * Holds the attributes view and the text-node view in one layer; the view at position 0 is
	 * shown in front.
	 */
	private JLayeredPane jLayeredPane1;
	private JPanel jPanel1;
	private JPanel jPanelElement;
	private JPanel jPanelTextNode;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JSeparator jSeparator1;
	/**
	 * Shared by editTextNode, saveCData, the colour action and drops; it is editable only while a
	 * text node is loaded.
	 */
	private JTextArea jTextAreaContent;
	// End of variables declaration//GEN-END:variables

}
