/*
 * Gathers one element search criterion from the user and runs it against a CustomDOMTree. The
 * caller invokes search, which fills the tag list from the tree's schema or, without one, from the
 * distinct tags under the root, then shows the dialog and waits until it is hidden. While it is
 * open, picking a tag refills the attribute list from the schema, and the add, remove, search and
 * cancel buttons go through executeAction, which edits the criteria list or hides the dialog. Only
 * the search button sets the flag that makes search query the tree; cancelling returns an empty
 * list.
 */
package com.zensaza.xmlEditor;

import com.zensaza.util.ActionManager;
import com.zensaza.util.Actions;
import com.zensaza.xml.AttributeDef;
import com.zensaza.xml.CustomDOMTree;
import com.zensaza.xml.MySchema;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Element;

public class FindDialog extends JDialog implements ActionManager{

	/**
	 * Set only by the search action; search clears it before showing the dialog and reads it once
	 * the dialog is hidden, to tell search from cancel.
	 */
	private boolean ok;
	/**
	 * Tree from the latest search call; the tag listener reads its schema, so it must be set
	 * before the tag list is filled.
	 */
	private CustomDOMTree currentDOMTree;
	private Actions actions=new Actions(this);
	/**
	 * Backs the criteria JList; each entry is a DomCriteria displayed through its toString.
	 */
	private DefaultListModel criteriaModel = new DefaultListModel();
    
    public FindDialog( Frame parent, boolean modal ) {
        super( parent, modal );
        initComponents();
		setBounds(100,100,400,500);
		// Runs after initComponents because it needs the buttons and the list to exist.
		init();
    }
    
    private void init(){
        // Registers the four buttons under the action names that executeAction handles.
        actions.registerAction(jButtonAddCriteria,"addCriteria");
        actions.registerAction(jButtonRemoveCriteria,"removeCriteria");
        actions.registerAction(jButtonSearch,"search");
        actions.registerAction(jButtonCancel,"cancel");
        jListCriteria.setModel(criteriaModel);
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        jPanel4 = new JPanel();
        jLabel3 = new JLabel();
        jComboBoxTagName = new JComboBox();
        jLabel4 = new JLabel();
        jComboBoxAttributeName = new JComboBox();
        jLabel5 = new JLabel();
        jTextFieldAttributeValue = new JTextField();
        jLabel1 = new JLabel();
        jTextFieldDepth = new JTextField();
        jPanel6 = new JPanel();
        jPanel7 = new JPanel();
        jButtonAddCriteria = new JButton();
        jButtonRemoveCriteria = new JButton();
        jScrollPane2 = new JScrollPane();
        jListCriteria = new JList();
        jPanel5 = new JPanel();
        jButtonSearch = new JButton();
        jButtonCancel = new JButton();
        jPanel2 = new JPanel();

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel1.setLayout(new GridLayout(2, 1));

        jPanel4.setLayout(new GridLayout(8, 3));

        jLabel3.setText("Tag name");
        jPanel4.add(jLabel3);

        jComboBoxTagName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxTagNameActionPerformed(evt);
            }
        });

        jPanel4.add(jComboBoxTagName);

        jLabel4.setText("Attribute name");
        jPanel4.add(jLabel4);

        jComboBoxAttributeName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxAttributeNameActionPerformed(evt);
            }
        });

        jPanel4.add(jComboBoxAttributeName);

        jLabel5.setText("Attribute value");
        jPanel4.add(jLabel5);

        jPanel4.add(jTextFieldAttributeValue);

        jLabel1.setText("depth");
        jPanel4.add(jLabel1);

        jTextFieldDepth.setText("jTextField1");
        jPanel4.add(jTextFieldDepth);

        jPanel1.add(jPanel4);

        jPanel6.setLayout(new BorderLayout());

        jButtonAddCriteria.setText("add");
        jPanel7.add(jButtonAddCriteria);

        jButtonRemoveCriteria.setText("remove");
        jPanel7.add(jButtonRemoveCriteria);

        jPanel6.add(jPanel7, BorderLayout.NORTH);

        jScrollPane2.setViewportView(jListCriteria);

        jPanel6.add(jScrollPane2, BorderLayout.CENTER);

        jPanel1.add(jPanel6);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        jButtonSearch.setText("Search");
        jButtonSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonSearchActionPerformed(evt);
            }
        });

        jPanel5.add(jButtonSearch);

        jButtonCancel.setText("Cancel");
        jPanel5.add(jButtonCancel);

        jPanel5.add(jPanel2);

        getContentPane().add(jPanel5, BorderLayout.SOUTH);

        pack();
    }

    private void jButtonCancelActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    // Variables declaration - do not modify
    private JPanel jPanel1;
    private JPanel jPanel4;
    private JLabel jLabel3;
    private JComboBox jComboBoxTagName;
    private JLabel jLabel4;
    private JComboBox jComboBoxAttributeName;
    private JLabel jLabel5;
    private JTextField jTextFieldAttributeValue;
    private JLabel jLabel1;
    private JTextField jTextFieldDepth;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JButton jButtonAddCriteria;
    private JButton jButtonRemoveCriteria;
    private JScrollPane jScrollPane2;
    private JList jListCriteria;
    private JPanel jPanel5;
    private JButton jButtonSearch;
    private JButton jButtonCancel;
    private JPanel jPanel2;
    // End of variables declaration
    
    private void jComboBoxAttributeNameActionPerformed(ActionEvent evt) {
    }
    
    private void jButtonSearchActionPerformed(ActionEvent evt) {
    }
    
    private void jComboBoxTagNameActionPerformed(ActionEvent evt) {
    	// Clears the dependent fields first so an earlier tag's attribute, value and depth never
    	// carry over, even when the method returns early below.
    	jComboBoxAttributeName.removeAllItems();
    	// The blank first entry lets the user choose no attribute; search then treats the empty
    	// name as a tag-and-depth-only query.
    	jComboBoxAttributeName.addItem("");
    	jTextFieldAttributeValue.setText("");
    	jTextFieldDepth.setText("");
    	if ( jComboBoxTagName.getSelectedItem() == null ) return;
    	String tag = jComboBoxTagName.getSelectedItem().toString();
        // Relies on search having set currentDOMTree; without a schema the attribute list keeps
        // only the blank entry.
        MySchema schema=currentDOMTree.getSchema();
    	if ( tag == null ||schema==null) return;
    	List attributeDefs = schema.getAttributeDefs(tag);
    	if ( attributeDefs == null ) return;
    	ListIterator li = attributeDefs.listIterator();
    	while ( li.hasNext() ){
    		AttributeDef attrDef = (AttributeDef)li.next();
    		jComboBoxAttributeName.addItem(attrDef.name);
    	}
    }
    

    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
        dispose();
    }
    
    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        new FindDialog(new JFrame(), true).show();
    }
    
    public List search(CustomDOMTree domTree,Element root){
    	// Assigned before the tag combo is cleared and filled, because removeAllItems and addItem
    	// can fire the tag listener, which reads this tree's schema.
    	currentDOMTree=domTree;
    	// init tag list
    	jComboBoxTagName.removeAllItems();
    	MySchema schema = domTree.getSchema();
    	if ( schema == null ){
    		// Without a schema the tag list comes from the elements actually under root; the set
    		// keeps each name once in first-seen order, so tags a, b, a give a, b.
    		List tags = domTree.getAllElements(root);
    		ListIterator li = tags.listIterator();
    		Set set = new HashSet();
    		while ( li.hasNext() ){
    			String tagType= ((Element)li.next()).getTagName();
    			if (!set.contains(tagType)){
    				jComboBoxTagName.addItem(tagType);
    				set.add(tagType);
    			}
    		}
    	} else {
    		// With a schema every declared element type is offered, deduplicated the same way.
    		List tags = schema.getAllElementTypes();
    		ListIterator li = tags.listIterator();
    		Set set = new HashSet();
    		while ( li.hasNext() ){
    			String tagType= (String)li.next();
    			if (!set.contains(tagType)){
    				jComboBoxTagName.addItem(tagType);
    				set.add(tagType);
    			}
    		}
    	}
    	
    	List list = new ArrayList();
		// Reset so a search confirmed in an earlier showing cannot count now.
		ok = false;
    	// For a modal dialog this blocks until executeAction or a window close hides it.
    	this.setVisible(true);
		if (!ok) return list; // cancelled
		Enumeration e = criteriaModel.elements();
		while ( e.hasMoreElements() ){
			// Each criterion replaces list rather than narrowing it, so only the last counts;
			// executeAction allows at most one anyway.
			DomCriteria criteria = (DomCriteria)e.nextElement();
			if ( criteria.attributeName == null || criteria.attributeName.length() == 0 ){
				list = domTree.getElements(criteria.tagName,root,criteria.depth);
				continue;
			}
			// here : criteria.attributeName.length() != 0
			if ( criteria.attributeValue == null || criteria.attributeValue.length() == 0 ){
				// An attribute name without a value passes "*" as the value to the tree's
				// attribute search.
				list = domTree.getElements(criteria.tagName,criteria.attributeName,"*",root,criteria.depth);
				continue;
			}
			list = domTree.getElements(criteria.tagName,criteria.attributeName,criteria.attributeValue,root,criteria.depth);
		}
		return list;
    }
    
    /**
     * One query: tag, optional attribute name and value, and depth, which is -2 when the depth
     * field was empty.
     */
    class DomCriteria{
    	String tagName,attributeName,attributeValue;
    	private int depth;
    	DomCriteria(String tagName,String attributeName,String attributeValue,int depth){
    		this.tagName= tagName;
    		this.attributeName = attributeName;
    		this.attributeValue = attributeValue;
    		this.depth = depth;
    	}
    	/**
    	 * Gives the text shown for this entry in the criteria list.
    	 */
    	public String toString(){
    		return tagName+" : "+attributeName+" = "+attributeValue+" ; "+depth;
    	}
    }

	public boolean executeAction(String actionName, ActionEvent evt) {
		if ( actionName.equals("addCriteria")){
			// in this a release: only single queries are used
			if ( criteriaModel.size() > 0 ){
				// Refuses a second entry, so the criteria list never holds more than one.
				JOptionPane.showMessageDialog(this,"In this a release only single queries are managed. \n Multicriteria queries will come soon !");
				return false;
			}
			String tagName = (String)jComboBoxTagName.getSelectedItem();
			String attrName= (String)jComboBoxAttributeName.getSelectedItem();
			String attrVal = jTextFieldAttributeValue.getText();
			String depthStr= jTextFieldDepth.getText();
			// -2 marks an empty depth field; other text must be an integer or parseInt throws
			// NumberFormatException, so "3" gives 3 but "x" aborts the add.
			int depth = -2;
			if ( depthStr != null && depthStr.length() >0 ) depth=Integer.parseInt(depthStr);
						
			DomCriteria criteria = new DomCriteria(tagName,attrName,attrVal,depth);
			criteriaModel.add(criteriaModel.size(),criteria);
		} else if ( actionName.equals("removeCriteria")){
			int index = jListCriteria.getSelectedIndex();
			// getSelectedIndex returns -1 when nothing is selected, so nothing is removed then.
			if ( index > -1 ) criteriaModel.removeElementAt(index);
		} else if ( actionName.equals("search")){
			// ok must be set before hiding, since setVisible(false) lets the blocked search call
			// resume and read it.
			ok = true;
			this.setVisible(false);
		} else if ( actionName.equals("cancel")){
			// Hides without touching ok, so search sees a cancel and returns an empty list.
			this.setVisible(false);
		}
		// Every branch reports false.
		return false;
	}

	public void actionsEnable() {
	}

	
}
