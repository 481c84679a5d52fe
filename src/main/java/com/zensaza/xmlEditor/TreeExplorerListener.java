/*
 * Callback that receives a TreeExplorerEvent describing a change in an explorer's tree.
 */
package com.zensaza.xmlEditor;

public interface TreeExplorerListener {
    void treeExplorerChanged(TreeExplorerEvent event);
}
