/*
 * Presents the DOM held by a CustomDOMTree as a Swing tree model, with each tree node carrying a
 * DOM node as its user object, and keeps the two aligned. Construction walks the DOM once and
 * stores a TreePath for the root and for every element in nodesContent. After that, an inner
 * listener copies insertions and removals fired through the model into the DOM and into
 * nodesContent. getInsertPosition and canDelete consult the schema for ordering and deletion
 * rules, and getTreePathsByContent maps DOM nodes back to paths.
 */
package com.zensaza.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DomTreeModel extends DefaultTreeModel {

    // Attributes----------------------------------------------------------------------------------------------

    private CustomDOMTree domTree;
    /**
     * Maps a DOM node to its TreePath. It is filled for the root and for elements at construction,
     * and for nodes inserted through model events later; comments, CDATA and text built at
     * construction get no entry.
     */
    private Map nodesContent = new HashMap();

    // Constructor---------------------------------------------------------------------------------------------

    public DomTreeModel(CustomDOMTree domTree) throws Exception {
        // DefaultTreeModel needs a root when it is constructed, so a throwaway node is passed here
        // and replaced on the next line. Field initialisers have run by the time super returns, so
        // nodesContent already exists when getRootNode fills it.
        super(new DefaultMutableTreeNode("aa"));
        super.setRoot(getRootNode(domTree));
        this.domTree = domTree;
        // DefaultMutableTreeNode.add fires no event, so only model calls such as insertNodeInto
        // and removeNodeFromParent reach this listener and, through it, the DOM.
        addTreeModelListener(new DomTreeModelListener());
    }

    private DefaultMutableTreeNode getRootNode(CustomDOMTree domTree) throws Exception {
        Element rootElement = domTree.getRootElement();
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
                rootElement);
        TreePath rootPath = new TreePath(rootNode);
        nodesContent.put(rootElement, rootPath);
        buildChildNodes(rootNode, rootElement, rootPath);
        return rootNode;
    }

    /**
     * Adds tree nodes for parentElement's children in document order. Elements also get a path
     * that extends parentTreePath and are recursed into. Comments always appear, CDATA appears
     * unless its data is null, and text appears only when it is not whitespace; other node kinds
     * are left out.
     */
    public void buildChildNodes(DefaultMutableTreeNode parentNode,
            Element parentElement, TreePath parentTreePath) {
        NodeList nl = parentElement.getChildNodes();
        for (int j = 0; j < nl.getLength(); j++) {
            Node node = nl.item(j);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) nl.item(j);
                DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(
                        childElement);
                parentNode.add(childNode);
                TreePath treePath = parentTreePath.pathByAddingChild(childNode);
                nodesContent.put(childElement, treePath);
                buildChildNodes(childNode, childElement, treePath);
            }
            if (node.getNodeType() == Node.COMMENT_NODE) {
                Comment comment = (Comment) nl.item(j);
                DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(
                        comment);
                parentNode.add(childNode);
            }
            if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
                CDATASection cData = (CDATASection) nl.item(j);
                if (cData.getData() == null) continue;
                DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(
                        cData);
                parentNode.add(childNode);
            }
            if (node.getNodeType() == Node.TEXT_NODE) {
                Text text = (Text) nl.item(j);
                String str = text.getData();
                if (str == null || str.trim().length() == 0)
                    continue;
                DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(
                        text);
                parentNode.add(childNode);
            }
        }
    }

    /**
     * Returns the tree child index for a new element tagged type under node. The result is n
     * (append) when there are no children or no type, and 0 when there is no schema or the parent
     * is not an element; otherwise the steps below decide it.
     */
    public int getInsertPosition(String type, DefaultMutableTreeNode node) {
        int n = node.getChildCount();
        // no children or no type: append at the end
        if (n == 0 || type == null) return n;
        // no schema available
        if (domTree.getSchema() == null) return 0;
        Node domNode = (Node) node.getUserObject();
        if (domNode instanceof Element) {
            Element parentElement = (Element) domNode;

            // check if allowed to insert children in this type
            Element childTypeEl = domTree.getSchema().getXsdType(parentElement);
            // When the parent's schema type sits under an element tagged Choice, no ordering is
            // applied and the child is appended.
            if (childTypeEl != null
                    && ((Element) childTypeEl.getParentNode()).getTagName()
                            .equals("Choice")) return n;

            /*
             * work from end of array list till first node with same type than
             * type Insert after it
             */
            for (int i = n - 1; i > -1; i--) {
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node.getChildAt(i);
                Node childDomNode = (Node) childNode.getUserObject();
                // If a non-element child is met before any match, the search ends with an append.
                if (!(childDomNode instanceof Element)) return n;
                Element childElement = (Element) childDomNode;
                String childType = childElement.getTagName();
                if (childType.equals(type)) return i + 1;
            }
            /*
             * if no node with same id as type in array list, insert after last
             * node with id in model list preceding type
             */
            // get model's list
            List modelList = domTree.getSchema().getAllChildElementTypes(
                    parentElement);
            // get DOM list
            List domList = domTree.getAllElements(parentElement);

            // check type is contained in modelList
            int p = modelList.indexOf(type);
            // Example: modelList a, b, c, d, type c (p = 2), children a, a, d. The scan finds no
            // c, and p is neither 0 nor last. So k = 1 tries b, which is absent, then k = 0 finds
            // the last a at index 1, giving 2, which places the child just before d.
            switch (p) {
                case -1:
                    System.out.println("type " + type + " not present in allowed children types");
                    return n;
                case 0:
                    // inserting before the first child
                    return 0;
                default:
                    {
                        // last type of the model list goes to the end
                        if (p == modelList.size() - 1) return n;
                        // nodes in domChildrenList are in order as in modelList
                        // get DomChildrenList in a String List
                        List domListNames = new ArrayList();
                        ListIterator domLi = domList.listIterator();
                        while (domLi.hasNext()) {
                            domListNames.add(((Element) domLi.next()).getTagName());
                        }
                        // k walks from p - 1 down to 0, and the first preceding model type found
                        // among the children decides the position.
                        int k = p;
                        int q = -1;
                        do {
                            k = k - 1;
                            String prevType = (String) modelList.get(k);
                            q = domListNames.lastIndexOf(prevType);
                            if (q > -1) {
                                // inserting after domListNames.indexOf(prevType) = q
                                return q + 1;
                            }
                        } while (k > 0);
                    }
                    return n;
            }
        } else
            return 0; // dom node is not an element
    }

    /**
     * Returns false only for an element in a sequence whose tag the schema marks required and that
     * counts fewer than two of that tag under its parent. For example, a lone required nom counts
     * 1 and cannot be deleted. Non-elements, elements without an element parent and elements
     * outside a sequence return true.
     */
    public boolean canDelete(Node domNode, MySchema schema) throws Exception {
        if (!(domNode instanceof Element)) return true;
        Element childElement = (Element) domNode;
        Node node = childElement.getParentNode();
        String childType = childElement.getTagName();
        if (!(node instanceof Element)) return true;
        if (!schema.isWithinSequence(childElement)) return true;
        Element parentElement = (Element) node;
        if (schema.isRequired(childType)) {
            if (schema.getNumElementOfType(childType, parentElement, domTree) < 2) return false;
        }
        return true;
    }

    public Element createElement(String name) {
        return domTree.createElement(name);
    }

    /**
     * Moves child to newPosition among its siblings in both the DOM and the tree. Each structure
     * first loses the node (DefaultMutableTreeNode.insert detaches it from its current parent), so
     * newPosition indexes the siblings that remain.
     */
    public void moveNode(DefaultMutableTreeNode child, int newPosition) {
        Node childNode = (Node) child.getUserObject();
        Node parentNode = childNode.getParentNode();
        parentNode.removeChild(childNode);
        domTree.insertNode(childNode, parentNode, newPosition);
        ((DefaultMutableTreeNode) child.getParent()).insert(child, newPosition);
        // reload fires treeStructureChanged, which the listener ignores, so the move is not
        // applied to the DOM a second time.
        this.reload(child.getParent());
    }

    /**
     * Recursively adds a tree node for each DOM child, skipping empty or whitespace-only character
     * data, which covers comments and CDATA as well as text. Unlike buildChildNodes, it keeps
     * every other node kind, records no paths and fires no model event.
     */
    public void addChildrenElementsToNode(DefaultMutableTreeNode treeNode) {
        Node node = (Node) treeNode.getUserObject();
        NodeList nl = node.getChildNodes();
        int n = nl.getLength();
        for (int i = 0; i < n; i++) {
            Node node2 = nl.item(i);
            if (node2 instanceof CharacterData) {
                String data = ((CharacterData) node2).getData();
                if (data.trim().length() < 1) continue; // skip blank text
            }
            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(node2);
            treeNode.add(childNode);
            this.addChildrenElementsToNode(childNode);
        }
    }

    public void addChildrenDomNodesToNode(DefaultMutableTreeNode node) {
        Node domNode = (Node) node.getUserObject();
        NodeList nl = domNode.getChildNodes();
        int n = nl.getLength();
        for (int i = 0; i < n; i++) {
            Node node2 = nl.item(i);
            if (node2 instanceof CharacterData) {
                String data = ((CharacterData) node2).getData();
                if (data.trim().length() < 1) continue; // skip blank text
            }
            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(node2);
            node.add(childNode);
            this.addChildrenElementsToNode(childNode);
        }
    }

    class DomTreeModelListener implements TreeModelListener {

        public void treeNodesChanged(TreeModelEvent treeModelEvent) {
        }

        /**
         * The parent is the last node in the event path and must hold an Element, or the cast
         * fails. Each new user object goes into the DOM at its reported tree index.
         */
        public void treeNodesInserted(TreeModelEvent treeModelEvent) {
            Object[] objs = treeModelEvent.getPath();
            if (objs.length == 0) return;
            Node parentNode = (Node) ((DefaultMutableTreeNode) objs[objs.length - 1]).getUserObject();
            Element parentElement = (Element) parentNode;
            Object[] children = treeModelEvent.getChildren();
            for (int j = 0; j < children.length; j++) {
                Node newNode = (Node) ((DefaultMutableTreeNode) children[j]).getUserObject();
                int position = treeModelEvent.getChildIndices()[j];
                // An index at or past the DOM parent's child count appends; any smaller index
                // inserts at that DOM index.
                if (position >= parentElement.getChildNodes().getLength()) {
                    domTree.addNode(newNode, parentElement);
                } else {
                    domTree.insertNode(newNode, parentElement, position);
                }
                nodesContent.put(newNode, treeModelEvent.getTreePath().pathByAddingChild(children[j]));
            }
        }

        /**
         * Only the removed nodes themselves lose their nodesContent entries; entries for their
         * descendants stay.
         */
        public void treeNodesRemoved(TreeModelEvent treeModelEvent) {
            Object[] objs = treeModelEvent.getPath();
            if (objs.length == 0) return;
            Node parentNode = (Node) ((DefaultMutableTreeNode) objs[objs.length - 1]).getUserObject();
            // do nothing if removing under non element node
            if (!(parentNode instanceof Element)) return;
            Object[] children = treeModelEvent.getChildren();
            for (int j = 0; j < children.length; j++) {
                Node newNode = (Node) ((DefaultMutableTreeNode) children[j]).getUserObject();
                domTree.removeNode(newNode, parentNode);
                nodesContent.remove(newNode);
            }
        }

        public void treeStructureChanged(TreeModelEvent treeModelEvent) {
        }
    }

    /**
     * Unknown nodes are skipped and the HashSet merges duplicate paths, so the result can be
     * smaller than the input and has no order.
     */
    public Collection getTreePathsByContent(Collection contentObjects) {
        Collection set = new HashSet();
        Iterator it = contentObjects.iterator();
        while (it.hasNext()) {
            Object obj = nodesContent.get(it.next());
            if (obj != null) {
                set.add(obj);
            }
        }
        return set;
    }
}
