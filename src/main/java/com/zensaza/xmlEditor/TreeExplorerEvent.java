/*
 * Bundles one change notice from a DocumentExplorer: the affected tree node and a short code for
 * the kind of change; getters expose the three values, which have no setters.
 */
package com.zensaza.xmlEditor;

import javax.swing.tree.DefaultMutableTreeNode;

public class TreeExplorerEvent {

    public static short CREATE=1;
    public static short DELETE=2;
    public static short SELECT=3;
    public static short MODIFY=4;
    public static short MOVE=5;
    
    private short type;
    private DefaultMutableTreeNode treeNode;
    private DocumentExplorer documentExplorer;
    
    /**
     * Package-private, so only code in this package can create events.
     */
    TreeExplorerEvent(DocumentExplorer documentExplorer,DefaultMutableTreeNode  treeNode,short type) {
        this.documentExplorer=documentExplorer;
        this.type=type;
        this.treeNode=treeNode;
    }
    
    public short getType(){return type;}
    public DefaultMutableTreeNode  getTreeNode() { return treeNode; }
    public DocumentExplorer getDocumentExplorer() { return documentExplorer; }
}
