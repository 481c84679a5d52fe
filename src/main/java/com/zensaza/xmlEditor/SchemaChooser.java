/*
 * Modal dialog that lets the user pick a DTD or schema, either as a local file or as a URL, and
 * hands it back as a URL from choose(). Recently used entries live as "path" elements, typed
 * "recent-dtd-file" or "recent-dtd-url", in the editor panel's configuration tree. loadRecents
 * fills the two combo boxes from that tree, and addToRecents adds an entry, trims the list, saves
 * the tree and reloads. Picking a value in one box clears the other, and the OK handler converts
 * whichever is set into currentURL.
 */
package com.zensaza.xmlEditor;

import com.zensaza.util.FileFilterImpl;
import com.zensaza.util.MyFileChooser;
import com.zensaza.xml.CustomDOMTree;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.w3c.dom.Element;

public class SchemaChooser extends javax.swing.JDialog {
    
    private EditorPanel editorPanel;
    /**
     * Result returned by choose(): set by OK, reset to null by Cancel, and left unchanged when the
     * window is closed.
     */
    private URL  currentURL;
    private FileFilterImpl dtdFileFilter=new FileFilterImpl(".dtd,.xsd");
    /**
     * Created on the first click of the "..." button and reused for later clicks.
     */
    MyFileChooser fileChooser;

    // Variables declaration - do not modify
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JButton jButtonOk;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JComboBox jComboBoxURL;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JButton jButtonFileChooser;
    private javax.swing.JComboBox jComboBoxFile;
    // End of variables declaration


    /** Creates new form SchemaChooser */
    public SchemaChooser(EditorPanel editorPanel) {
        this.editorPanel=editorPanel;
        initComponents();
        // Modality makes setVisible(true) in choose() block until the dialog is hidden, which is
        // how choose() can return the user's pick.
        setModal(true);
        setTitle(" Select a DTD or a SCHEMA for new XML file");
        // Runs after the pack() in initComponents, so this fixed size replaces the packed size.
        setSize(500,250);
        // Must follow initComponents, because loadRecents fills combo boxes that are created
        // there.
        loadRecents();
    }
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jComboBoxURL = new javax.swing.JComboBox();
        jPanel4 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jComboBoxFile = new javax.swing.JComboBox();
        jButtonFileChooser = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        jButtonOk = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        
        getContentPane().setLayout(new java.awt.FlowLayout());
        
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        
        jPanel1.setLayout(new java.awt.GridLayout(10, 2));
        
        jLabel1.setText("URL");
        jPanel3.add(jLabel1);
        
        jComboBoxURL.setEditable(true);
        jComboBoxURL.setPreferredSize(new java.awt.Dimension(400, 26));
        jComboBoxURL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxURLActionPerformed(evt);
            }
        });
        
        jPanel3.add(jComboBoxURL);
        
        jPanel1.add(jPanel3);
        
        jLabel2.setText("File");
        jPanel4.add(jLabel2);
        
        jComboBoxFile.setEditable(true);
        jComboBoxFile.setPreferredSize(new java.awt.Dimension(400, 26));
        jComboBoxFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxFileActionPerformed(evt);
            }
        });
        
        jPanel4.add(jComboBoxFile);
        
        jButtonFileChooser.setText("...");
        jButtonFileChooser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonFileChooserActionPerformed(evt);
            }
        });
        
        jPanel4.add(jButtonFileChooser);
        
        jPanel1.add(jPanel4);
        
        jLabel3.setText("If you use a file to locate the DTD the XML file must be placed in the same directory ");
        jPanel1.add(jLabel3);
        
        jLabel4.setText("because in this case the \"system\" attribute will be a relative path. ");
        jPanel1.add(jLabel4);
        
        jButtonOk.setText("OK");
        jButtonOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });
        
        jPanel5.add(jButtonOk);
        
        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });
        
        jPanel5.add(jButtonCancel);
        
        jPanel1.add(jPanel5);
        
        getContentPane().add(jPanel1);
        
        pack();
    }//GEN-END:initComponents
    
    private void jComboBoxURLActionPerformed(java.awt.event.ActionEvent evt) {
        JComboBox cb = (JComboBox) evt.getSource();
        // A negative index means the text was typed and is not yet in the list. A null or empty
        // value returns before the file box is cleared, so clearing one box from the other's
        // handler cannot set off a chain of clears.
        if (cb.getSelectedIndex() < 0) {
            String newSelection = (String) cb.getSelectedItem();
            if (newSelection==null || newSelection.length()==0) return;
            addToRecents(newSelection,"recent-dtd-url");
            // addToRecents ends in loadRecents, which empties and refills both boxes, so the typed
            // value has to be selected again.
            cb.setSelectedItem(newSelection);
        }
        // The OK handler checks the file box first, so it must be cleared for the URL to be used.
        jComboBoxFile.setSelectedItem(null);
    }
    private void jComboBoxFileActionPerformed(java.awt.event.ActionEvent evt) {
        JComboBox cb = (JComboBox) evt.getSource();
        // Read before the index check, but the same null or empty early return applies as in the
        // URL handler.
        String newSelection = (String) cb.getSelectedItem();
        if (cb.getSelectedIndex() < 0) {
            if (newSelection==null || newSelection.length()==0) return;
            addToRecents(newSelection,"recent-dtd-file");
            cb.setSelectedItem(newSelection);
        }
        // Clearing the URL box leaves the file as the only choice OK can find.
        jComboBoxURL.setSelectedItem(null);
    }
    private void jButtonFileChooserActionPerformed(java.awt.event.ActionEvent evt) {
        if(fileChooser==null)fileChooser=new MyFileChooser();
        int ok=fileChooser.showOpenDialog(this,"select DTD or schema",new FileFilterImpl[]{dtdFileFilter});
        if(ok==MyFileChooser.APPROVE_OPTION) {
            String item=fileChooser.getSelectedFile().toString();
            // Called before the selections are set, because the reload inside addToRecents would
            // otherwise wipe them.
            addToRecents(item,"recent-dtd-file");
            jComboBoxURL.setSelectedItem(null);
            jComboBoxFile.setSelectedItem(item);
        }
    }
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // Clearing here makes choose() return null even if a value was still selected in either
        // box.
        currentURL=null;
        setVisible(false);
    }
    private void jButtonOkActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // A file entry takes priority over a URL entry. File.toURI() resolves a relative name
            // such as "a.dtd" against the working directory before it becomes a URL.
            String currentstr=(String) jComboBoxFile.getSelectedItem();
            if (currentstr!=null) {
                currentURL=new File(currentstr).toURI().toURL();
                setVisible(false);
                return;
            }
            currentstr=(String) jComboBoxURL.getSelectedItem();
            if (currentstr!=null) {
                // Text without a protocol, for example "a.dtd", makes the URL constructor throw.
                // The catch below shows the error and keeps the dialog open.
                currentURL=new URL(currentstr);
                setVisible(false);
                return;
            }
            JOptionPane.showMessageDialog(this,"Select a file or a URL");
        } catch (Exception e) {
                JOptionPane.showMessageDialog(this,e.toString());
        }
    }
    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        setVisible(false);
        // currentURL is not reset here, so choose() returns whatever it held before the window was
        // closed.
        dispose();
    }
    /**
     * Returns only once the modal dialog is hidden, by OK, by Cancel or by closing the window.
     */
    public URL choose() {
        setVisible(true);
        return currentURL;
    }

    private void loadRecents () {
        // Both boxes are emptied first, so with no configuration tree they stay empty.
        jComboBoxFile.removeAllItems();jComboBoxURL.removeAllItems();
        CustomDOMTree confTree=editorPanel.getConfTree();if(confTree==null) return;
        
        // Every "path" element is read, and its type attribute decides which box it goes to.
        // Entries of any other type are skipped, and entries appear in the order getElements
        // returns them.
        List list=confTree.getElements("path",null);
        ListIterator li=list.listIterator();
        while(li.hasNext()) {
            Element path=(Element)li.next();
            if(path.getAttribute("type").equals("recent-dtd-file")) jComboBoxFile.addItem(path.getAttribute("absolute_path"));
            if(path.getAttribute("type").equals("recent-dtd-url"))  jComboBoxURL.addItem(path.getAttribute("absolute_path"));
        }
    }
    private void addToRecents (String fileName,String type) {
        CustomDOMTree confTree=editorPanel.getConfTree();String confPath=editorPanel.getConfPath();
        // With no tree or no save location, nothing is recorded and the boxes are not reloaded.
        if(confTree==null ||  confPath==null)return;
        
        try {
            Element myXmlEditorConfElement=confTree.getFirstElement("myXmlEditorConf",null);
            // A match is searched for by absolute_path alone, whatever its type, so the same
            // string is never kept twice and re-adding it moves it to the front.
            Element existing=confTree.getFirstElement("path","absolute_path",fileName,null);
            if (existing!=null) myXmlEditorConfElement.removeChild(existing);
            Element newElement=confTree.createElement("path");
            newElement.setAttribute("type",type);
            newElement.setAttribute("absolute_path",fileName);
            confTree.insertElement(newElement,myXmlEditorConfElement,0) ;
    
            // Only entries of the same type count toward the limit. For example, with a maximum of
            // 5 and 6 entries, the entry at index 5 is removed. One entry is removed per call,
            // which is enough because each call adds at most one.
            List list=confTree.getElements("path","type",type,null);
            if(list.size()>editorPanel.getMaxRecentFiles()) 
                myXmlEditorConfElement.removeChild((Element)list.get(list.size()-1));  
            // The whole tree is written back to the configuration file at confPath.
            confTree.save(new File(confPath).toURI().toURL());
            loadRecents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
