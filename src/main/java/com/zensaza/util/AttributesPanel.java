/*
 * Shows the public getters declared by a bean's own class as rows of a two-column name/value
 * table, and writes edits back by calling each row's matching setter through reflection. edit
 * builds an AttributesModel, which also fills this panel's row-indexed fieldTypes and
 * fieldEditables arrays and its value-list map, so those arrays describe the model currently on
 * the table. A mouse press on the table picks an editor from the row's return-type name: a modal
 * pick list for booleans or for strings with a value list, a text dialog for other strings, a
 * color chooser, or a nested AttributesPanel for other non-null objects. Every value written into
 * the table fires the model listener, which calls the setter at once; OK pushes every row again,
 * and drag and drop can feed the text dialog or a matching table row.
 */
package com.zensaza.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Serves as the validator of the nested panels it opens, as the drop listener for both the table
 * and the text dialog, and as the handler of the right-click "Clear" action.
 */
public class AttributesPanel extends JPanel 
implements AttributesValidator, DropTargetListener, ActionManager, MouseListener {
    private AttributesModel attrModel;
    private AttributesValidator validator;
    private JDialog comboDialog;
    private JList  jListvalues;
    private JScrollPane jScollPane;
    /**
     * Row that the dialogs, the popup action and the table's mouse handlers act on; it is set on
     * each mouse press and is -1 when the press hits no row.
     */
    private int currentRow;
    /**
     * Maps "BeanName.property" keys to lists of allowed values; each AttributesModel replaces it,
     * so edit(bean) without a map sets it to null and no pick lists appear.
     */
    private Map listsofValues;
    private JDialog recursiveDialog;
    /**
     * Simple class name of the edited bean, used as the prefix of every key looked up in
     * listsofValues.
     */
    private String currentBeanName;
    /**
     * Choices shown for boolean rows, true first, then false.
     */
    private List booleanList;
    private JDialog textFieldEditor ;
    private JTextArea textArea;
    private Object currentObject;
    /**
     * Return-type name of each row's getter, such as "boolean" or "java.awt.Color", indexed like
     * the table rows; the editors test substrings of it.
     */
    private String[] fieldTypes;
    /**
     * True for a row whose getter has a setter of the same property name; presses and drops on any
     * other row are ignored or rejected.
     */
    private boolean[] fieldEditables;
    private DropTarget dropTarget;
    private DropTarget dropTarget2;
    private JColorChooser colorChooser;
    private Actions actions = new Actions(this);
    /**
     * Popup shown on a right-click in the table; it carries the "Clear" action that executeAction
     * handles.
     */
    private JPopupMenu currentPopupMenu = new JPopupMenu();
    
    public AttributesPanel(AttributesValidator validator){
        this.validator = validator;
        booleanList = new ArrayList();
        booleanList.add(new Boolean(true));
        booleanList.add(new Boolean(false));
        initComponents();
        jTableAttributes.setPreferredSize(new Dimension(400,10000));
        // This panel also listens, so a right-click records currentRow by position and opens the
        // popup, alongside the handler added in initComponents.
        jTableAttributes.addMouseListener(this);
        actions.registerAction(currentPopupMenu, "Clear");
        comboDialog = new JDialog();
        initComboDialog();
        initTextDialog();
        // Lets objects be dropped onto table rows; see drop.
        dropTarget2 = new DropTarget(jTableAttributes, this);
        jButtonOK.setMnemonic(KeyEvent.VK_ENTER);
    }
    
    /**
     * Reflects over the bean and replaces the table model; no value lists are passed, so every
     * string row opens the free-text dialog rather than a pick list.
     */
    public void edit(Object bean) {
        currentBeanName = getBeanName(bean);
        jLabel1.setText(currentBeanName);
        attrModel = new AttributesModel(bean,null);
        jTableAttributes.setModel(attrModel);
        repaint();
    }
    /**
     * Clear writes null into the value cell of currentRow, and through the model listener that
     * row's setter is called with null; any other action name is ignored, and the method still
     * returns true.
     */
    public boolean executeAction(String actionName, ActionEvent evt){
        if (actionName.equals("Clear")) {
            Object currentObject = jTableAttributes.getValueAt(currentRow,1);
            // Only a non-null value is overwritten, so clearing an empty cell fires no table
            // event.
            if (currentObject != null) {
                jTableAttributes.setValueAt(null,currentRow,1);
            }
        }
        return true;
    }
    public void actionsEnable(){
    }
    
    /**
     * Builds the reusable free-text dialog; its OK writes the text into currentRow's value cell,
     * which triggers that row's setter, while Cancel only hides it.
     */
    private void initTextDialog() {
        textFieldEditor = new JDialog();
        textFieldEditor.setSize(500,400);
        textArea = new JTextArea(500,500);
        textArea.setPreferredSize(new Dimension(30000,40000));
        JScrollPane scrollPane = new JScrollPane();
        textArea.setPreferredSize(this.getSize());
        // Strings dragged onto the text area are inserted at the caret; see drop.
        dropTarget = new DropTarget(textArea, this);
        scrollPane.setViewportView(textArea);
        textFieldEditor.getContentPane().add(scrollPane,BorderLayout.CENTER);
        JPanel panel = new JPanel();
        JButton textEditorOK = new JButton("OK");
        JButton textEditorCancel = new JButton("Cancel");
        panel.add(textEditorOK);
        panel.add(textEditorCancel);
        textFieldEditor.getContentPane().add(panel,BorderLayout.SOUTH);
        textEditorOK.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        jTableAttributes.setValueAt(textArea.getText(),currentRow,1);
                        textFieldEditor.setVisible(false);
                    }
                });
        textEditorCancel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        textFieldEditor.setVisible(false);
                    }
                });
        
    }
    public void edit(Object bean, Map listsofValues) {
        currentBeanName = getBeanName(bean);
        jLabel1.setText(currentBeanName);
        attrModel = new AttributesModel(bean,listsofValues);
        jTableAttributes.setModel(attrModel);
        repaint();
    }
    
    /**
     * Puts the title label on top, the table in a scroll pane in the centre and OK/Cancel at the
     * bottom; the four-column placeholder model stays only until the first call to edit.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();
        jScrollPane1 = new JScrollPane();
        jTableAttributes = new JTable();
        jLabel1 = new JLabel();
        
        setLayout(new BorderLayout());
        
        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });
        
        jPanel1.add(jButtonOK);
        
        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });
        
        jPanel1.add(jButtonCancel);
        
        add(jPanel1, BorderLayout.SOUTH);
        
        jScrollPane1.setPreferredSize(new Dimension(500, 400));
        jTableAttributes.setModel(new DefaultTableModel(
                new Object [][] {
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                }, new String [] {
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }) {
            Class[] types = new Class [] {
                        java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class
                    };
            
            public Class getColumnClass(int columnIndex) {return types [columnIndex];}
            
        });
        jTableAttributes.setPreferredSize(new Dimension(32000, 32000));
        // This handler chooses and opens the editor for the pressed row.
        jTableAttributes.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jTableAttributesMousePressed(evt);
            }
        });
        
        jScrollPane1.setViewportView(jTableAttributes);
        
        add(jScrollPane1, BorderLayout.CENTER);
        
        jLabel1.setText("jLabel1");
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        add(jLabel1, BorderLayout.NORTH);
        
    }//GEN-END:initComponents

    /**
     * Hides the panel without calling any more setters and lets the validator react; a parent
     * panel, for example, closes the dialog that holds this one.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        this.setVisible(false);
        validator.doOnAttributesCancel();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    private void jTableAttributesMousePressed(MouseEvent evt) {//GEN-FIRST:event_jTableAttributesMousePressed
        // Here currentRow comes from the table's selection, while mousePressed below takes it from
        // the press position.
        currentRow = ((JTable)evt.getComponent()).getSelectedRow();
        ((JTable)evt.getComponent()).getSelectedColumn();
        // Rows without a setter open no editor; fieldEditables shares row numbers with the table,
        // so it has to come from the model now installed.
        if (currentRow == -1 || !fieldEditables[currentRow]) return;
        String currentFieldName = (String)jTableAttributes.getValueAt(currentRow,0);
        Object currentObject = jTableAttributes.getValueAt(currentRow,1);
        // Only single presses open an editor; repeated presses do nothing.
        if (evt.getClickCount()==1){
            // Case-sensitive substring test on the type name, so the primitive "boolean" matches
            // while "java.lang.Boolean" does not.
            if (fieldTypes[currentRow].indexOf("boolean") > -1)
            {
                displayComboDialog(booleanList, evt.getPoint());
                return;
            }
            // Numbers get no dialog; they are edited in the cell, and validateInput turns the
            // typed string back into the setter's numeric type.
            if (currentObject instanceof Number){
                return;
            }
            // A type name containing "String" gets the value list registered for
            // "BeanName.property" if there is one, and the text dialog otherwise.
            if (fieldTypes[currentRow].indexOf("String") > -1){
                List list = getValuesList(currentFieldName);
                if (list != null)
                    displayComboDialog(list, evt.getPoint());
                else {
                    // no list of values for this field: edit the string in the text dialog
                    textFieldEditor.setLocation(this.getLocationOnScreen());
                    textFieldEditor.setVisible(true);
                    textArea.setText((String)currentObject);
                }
                return;
            }
            if (fieldTypes[currentRow].indexOf("Color") > -1){
                Color color;
                if (colorChooser == null)
                    colorChooser = new JColorChooser();
                // showDialog is modal and returns null on cancel, so a cancelled choice leaves the
                // cell and the bean unchanged.
                if ((color = JColorChooser.showDialog(this, "Color",(Color)currentObject)) != null)
                    jTableAttributes.setValueAt(color,currentRow,1);
                return;
            }
            // A null value of any other type cannot be opened as a nested bean, so the press does
            // nothing.
            if (currentObject == null)
                return;
            // Any other object is edited in a nested panel inside its own dialog, placed at the
            // press point on screen; this panel is its validator, so the nested OK or Cancel comes
            // back here to close recursiveDialog.
            recursiveDialog = new JDialog();
            Point screenPoint = this.getLocationOnScreen();
            Point dialogPoint = evt.getPoint();
            dialogPoint.translate(screenPoint.x, screenPoint.y);
            AttributesPanel recursivePanel = new AttributesPanel(this);
            
            recursiveDialog.setLocation(dialogPoint);
            recursiveDialog.setSize(this.getSize());
            recursiveDialog.getContentPane().add(recursivePanel);
            // The nested panel gets the same value-list map, so keys for the nested bean's class
            // are looked up in it too.
            recursivePanel.edit(currentObject, listsofValues);
            recursiveDialog.setVisible(true);
            return;
            
            
        }
        
        
    }//GEN-LAST:event_jTableAttributesMousePressed

    /**
     * Ends any in-cell edit first so the typed text reaches the model; then, only if the
     * validator's pre-check returns true, every row's setter is called again, the validator is
     * notified and the panel hides. A false pre-check leaves the panel open and calls no setters
     * in this step.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        if (jTableAttributes.isEditing()) jTableAttributes.getCellEditor().stopCellEditing();
        this.jTableAttributes.setEditingRow(0);
        if (validator.doBeforeInputValidation()) {
            attrModel.validateInput();
            validator.doAfterInputValidation();
            this.setVisible(false);
        }
    }//GEN-LAST:event_jButtonOKActionPerformed
    
    /**
     * Builds the key from the simple bean class name and the property name with its first letter
     * lower-cased: row "FirstName" on a bean of class Person gives "Person.firstName". Returns
     * null when no map was given or no key matches.
     */
    List getValuesList(String fieldName) {
        if (listsofValues == null) return null;
        if (fieldName == null) return null;
        fieldName = fieldName.substring(0,1).toLowerCase()+fieldName.substring(1);
        return (List) listsofValues.get(currentBeanName+"."+fieldName);
    }
    /**
     * Fills the list dialog and shows it at the press point converted to screen coordinates;
     * because the dialog is modal, this call returns only once a choice hides it or the user
     * closes it.
     */
    private void displayComboDialog(List list, Point point) {
        jListvalues.setListData(new Vector(list));
        Point screenPoint = this.getLocationOnScreen();
        point.translate(screenPoint.x, screenPoint.y);
        comboDialog.setLocation(point);
        comboDialog.setVisible(true);
    }
    /**
     * Builds the modal pick-list dialog once and reuses it for every row; picking a value writes
     * it into currentRow's cell, which calls the setter, and closes the dialog.
     */
    private void initComboDialog() {
        comboDialog.setModal(true);
        jListvalues = new JList();
        jListvalues.setPreferredSize(new Dimension(1000,1000));
        jListvalues.setVisibleRowCount(6);
        jScollPane = new JScrollPane();
        jScollPane.setPreferredSize(new Dimension(200, 400));
        jScollPane.setViewportView(jListvalues);
        comboDialog.getContentPane().add(jScollPane);
        comboDialog.pack();
        jListvalues.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent evt) {
                if (jListvalues.getSelectedValue() != null) {
                    jTableAttributes.setValueAt(jListvalues.getSelectedValue(),currentRow,1);
                    comboDialog.setVisible(false);
                }
                else if (!jListvalues.isSelectionEmpty())
                    jTableAttributes.setValueAt(null,currentRow,1);
            }
        });
        
    }
    
    /**
     * Returns the class name without its package, e.g. "com.example.Person" gives "Person", or ""
     * for a null bean.
     */
    private String getBeanName(Object bean) {
        if (bean == null) return "";
        String beanName = bean.getClass().getName();
        int dotIndex = beanName.lastIndexOf('.');
        if (dotIndex == -1)
            return beanName;
        else
            return beanName.substring(dotIndex+1);
    }
    
    
    // implements AttributesValidator
    public void doAfterInputValidation() {
        // Reached from a nested panel's OK after it has applied its rows; the nested dialog is
        // closed and released.
        recursiveDialog.setVisible(false);
        recursiveDialog.dispose();
    }
    public boolean doBeforeInputValidation() {
        // Nested panels are never held back, so their OK always applies their values.
        return true;
    }
    public void doOnAttributesCancel() {
        // A nested Cancel closes the dialog, but values already written by its cell edits stay set
        // on the nested object.
        recursiveDialog.setVisible(false);
        recursiveDialog.dispose();
    }
    // end of implements AttributesValidator
    public void dragOver(DropTargetDragEvent event) {
    }
    public void dropActionChanged(DropTargetDragEvent event) {
    }
    
    public void dragEnter(DropTargetDragEvent event) {
        // Only the text area accepts a drag, as a move; dragging over the table just brings the
        // text dialog to the front.
        Component comp = event.getDropTargetContext().getComponent();
        if (comp == textArea) {
            event.acceptDrag(DnDConstants.ACTION_MOVE);
        }
        else if (comp == jTableAttributes){
            textFieldEditor.toFront();
        }
    }
    
    /**
     * Routes a drop by the component it landed on; a drop on any other component, or an I/O or
     * flavor failure, is rejected.
     */
    public void drop(DropTargetDropEvent event) {
        Component comp = event.getDropTargetContext().getComponent();
        Transferable t = event.getTransferable();
        try {
            if (comp == textArea) {
                // Only plain-text drops are taken: the text is inserted at the caret with a
                // trailing space, and the caret then moves to the end of the text.
                if (t.isDataFlavorSupported(DataFlavor.stringFlavor)){
                    event.acceptDrop(DnDConstants.ACTION_MOVE);
                    String str = (String)t.getTransferData(DataFlavor.stringFlavor);
                    if (str != null) {
                        textArea.insert(str+" ",textArea.getCaretPosition());
                        textArea.setCaretPosition(textArea.getText().length());
                    }
                    textArea.requestFocus();
                    event.getDropTargetContext().dropComplete(true);
                } else
                    return;
            }
            else if (comp == jTableAttributes) {
                Point point = event.getLocation();
                int row = jTableAttributes.rowAtPoint(point);
                // Drops outside any row, or on a row without a setter, are rejected.
                if (row == -1 || !fieldEditables[row]) {
                    event.rejectDrop();
                    return;
                }
                // A flavor is used only when its representation class name equals the row's type
                // name exactly, e.g. a "java.awt.Color" row takes a flavor whose class is
                // java.awt.Color; rows whose type contains "List" skip every flavor, so such drops
                // are rejected.
                DataFlavor[] flavors = t.getTransferDataFlavors();
                Object obj = null;
                for (int i = 0 ; i < flavors.length ; i++) {
                    if (fieldTypes[row].indexOf("List") > -1) {
                        continue; // No drop on lists !!
                    }
                    if (flavors[i].getRepresentationClass().getName().equals(fieldTypes[row])) {
                        obj = t.getTransferData(flavors[i]);
                        break;
                    }
                }
                if (obj != null) {
                    // The value goes into the cell and from there to the row's setter.
                    jTableAttributes.setValueAt(obj,row,1);
                    attrModel.validateInput(row);
                    event.getDropTargetContext().dropComplete(true);
                }
                else {
                    event.rejectDrop();
                    return;
                }
            }
            else {
                event.rejectDrop();
                return;
            }
        }
        catch (IOException exception) {
            exception.printStackTrace();
            System.err.println( "Exception" + exception.getMessage());
            event.rejectDrop();
        } catch (UnsupportedFlavorException ufException ) {
            ufException.printStackTrace();
            System.err.println( "Exception" + ufException.getMessage());
            event.rejectDrop();
        }
    }
    
    public void dragExit(DropTargetEvent event) {
    }
    
    public void mouseReleased(MouseEvent e) {
    }
    
    public void mouseEntered(MouseEvent e) {
    }
    
    public void mouseClicked(MouseEvent e) {
    }
    
    /**
     * Runs on every press on the table and records the row under the pointer, so the popup's
     * "Clear" acts on it; a right press also shows the popup at that spot.
     */
    public void mousePressed(MouseEvent e) {
        currentRow = jTableAttributes.rowAtPoint(e.getPoint());
        if (javax.swing.SwingUtilities.isRightMouseButton(e)) {
            currentPopupMenu.show(e.getComponent(),e.getX(), e.getY());
        }
    }
    
    public void mouseExited(MouseEvent e) {
    }
    
    /**
     * Table model built by reflection from one bean: one row per public declared method whose name
     * starts with "get", labelled by the rest of the name and holding the getter's current value,
     * in the order getDeclaredMethods returns them.
     */
    class AttributesModel extends DefaultTableModel {
        Object bean;
        
        AttributesModel(Object bean, Map listsofVals) {
            // The value lists are stored in the enclosing panel, not in the model.
            listsofValues = listsofVals;
            List types = new ArrayList();
            List editables = new ArrayList();
            Object[] colNames = {"Attribute name", "Value"};
            super.setColumnIdentifiers(colNames);
            this.bean = bean;
            Object[] line = new Object[2];
            // Only methods declared by the bean's own class are listed, so inherited getters such
            // as getClass do not appear.
            Method[] methods = bean.getClass().getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                String label = methods[i].getName();
                // The "get" prefix alone is enough: a getter that needs arguments still gets a
                // row, its call fails, and it shows "".
                if (label.indexOf("get") == 0){
                    if (!Modifier.isPublic(methods[i].getModifiers())) continue;
                    label = label.substring(3);
                    line[0] = label;
                    // A row counts as editable when the class declares any method named "set" plus
                    // the label, whatever that method's parameters are.
                    if (getSetterMethod(label) != null)
                        editables.add(new Boolean(true));
                    else
                        editables.add(new Boolean(false));
                    Object value = getValue(methods[i]);
                    line[1] = value;
                    // addRow copies the array into a new row, so line can be reused for the next
                    // getter.
                    addRow(line);
                    // The type list grows in step with the rows, so fieldTypes[i] describes row i.
                    types.add(methods[i].getReturnType().getName());
                }
            }
            ListIterator li = types.listIterator();
            fieldTypes = new String[types.size()];
            int i = 0;
            while (li.hasNext()) {
                fieldTypes[i] = (String)li.next();
                i++;
            }
            li = editables.listIterator();
            fieldEditables = new boolean[editables.size()];
            i = 0;
            while (li.hasNext()) {
                fieldEditables[i] = (Boolean)li.next();
                i++;
            }
            
            // Registered after the rows are added, so filling the table calls no setters; from
            // then on each cell change is written straight to the bean, and events whose first row
            // is -1, such as header changes, are skipped.
            addTableModelListener( new TableModelListener() {
                        public void tableChanged(TableModelEvent e) {
                            int row = e.getFirstRow();
                            if (row > -1) {
                                validateInput(row);
                            }
                        }
                    });
            
        }
        
        /**
         * Returns the first declared method named "set" plus the name, whatever its parameter
         * count or types; "Name" looks for setName, and null means no such method exists.
         */
        Method getSetterMethod(String name) {
            Method[] methods = bean.getClass().getDeclaredMethods();
            name = "set"+name;
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name))
                    return methods[i];
            }
            return null;
        }
        /**
         * Calls the getter with no arguments; if the call throws, the trace is printed and the row
         * shows "".
         */
        Object getValue(Method method) {
            Object value = "";
            Object[] args = new Object[0];
            try {
                value = method.invoke(bean, args);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }
        
        /**
         * Pushes every row through its setter in table order.
         */
        void validateInput() {
            for (int i=0; i<getRowCount();i++) {
                validateInput(i);
            }
        }
        /**
         * Calls the row's one-argument setter with the cell value. A String is first converted
         * when the parameter type name contains "float", "int", "long", "short" or "double",
         * tested in that order: for a setter taking int, "42" becomes Integer 42. A failed
         * conversion, such as "abc" for an int, or a failed call is caught and its trace printed.
         */
        private void validateInput(int line) {
            String label = (String)getValueAt(line,0);
            Method method = getSetterMethod(label);
            if (method != null && method.getParameterTypes().length == 1) {
                try {
                    Object[] args = new Object[1];
                    args[0] = getValueAt(line,1);
                    if (args[0] instanceof String) {
                        if (method.getParameterTypes()[0].getName().indexOf("float") > -1)
                            args[0] = new Float((String) args[0]);
                        else if (method.getParameterTypes()[0].getName().indexOf("int") > -1)
                            args[0] = new Integer((String) args[0]);
                        else if (method.getParameterTypes()[0].getName().indexOf("long") > -1)
                            args[0] = new Long((String) args[0]);
                        else if (method.getParameterTypes()[0].getName().indexOf("short") > -1)
                            args[0] = new Short((String) args[0]);
                        else if (method.getParameterTypes()[0].getName().indexOf("double") > -1)
                            args[0] = new Double((String) args[0]);
                    }
                    method.invoke(bean, args);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //{{DECLARE_CONTROLS
    private JPanel jPanel1;
    private JButton jButtonOK;
    private JButton jButtonCancel;
    private JScrollPane jScrollPane1;
    /**
     * Holds whichever model the latest edit installed; fieldTypes and fieldEditables follow its
     * row order.
     */
    private JTable jTableAttributes;
    private JLabel jLabel1;
    //}}
}
