package com.zensaza.util;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Generic operations on swing JTree
 */
public class CustomTree extends JTree {
	private CustomTreeClient client;
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode rootNode;
	private DefaultMutableTreeNode tablesNode;
	private DefaultMutableTreeNode viewsNode;
	private DefaultMutableTreeNode DBNode;
	private DefaultMutableTreeNode currentNode;
	private DefaultMutableTreeNode currentNodeParent;

	public CustomTree(CustomTreeClient client) {
		// The model is created here as a DefaultTreeModel; every later cast of getModel() to
		// DefaultTreeModel depends on that.
		super.setModel(new DefaultTreeModel(new DefaultMutableTreeNode(" ? ")));
		treeModel = (DefaultTreeModel) super.getModel();
		this.client = client;
		rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
	}
	/**
	 * @param icons clé : type d'élément (nom de classe, ou la chaîne elle-même), valeur : chemin d'accès à l'image
	 */
	public void setCellRenderer(Map icons) {
		super.setCellRenderer(new NodeRenderer(icons));
	}
	/**
	 * Ajoute un element à un parent
	 * @param parentObject soit la node parent, soit l'user object correspondant
	 * @param child l'enfant qu'on appliquera au parent
	 * @param position position d'insertion, en fin de liste si hors limites
	 * @return la node ajoutée, null si le parent n'est pas trouvé
	 */
	public DefaultMutableTreeNode addObject(Object parentObject, Object child,
			int position) {
		DefaultMutableTreeNode parentNode = null;
		if (parentObject == null) {
			return null;
		}

		// The parent may be passed as the node itself or as its user object. A user object is
		// found by equals in a depth-first search of the whole tree, and the first match wins.
		if (parentObject instanceof DefaultMutableTreeNode) {
			parentNode = (DefaultMutableTreeNode) parentObject;
		} else {
			parentNode = getNode(parentObject, null, null);
		}

		if (parentNode == null) {
			return null;
		}
		return addObject(parentNode, child, position, true);
	}
	public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
			Object child, int position, boolean shouldBeVisible) {
		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

		// Any out-of-range position, negative included, appends at the end. For example, with 3
		// children, position 7 or -1 becomes 3.
		if (position < 0 || position >= parent.getChildCount()) {
			position = parent.getChildCount();
		}
		((DefaultTreeModel) super.getModel()).insertNodeInto(childNode, parent,
				position);
		// Scrolling to the new node's path also expands its ancestors, so the node is shown.
		if (shouldBeVisible) {
			super.scrollPathToVisible(new TreePath(childNode.getPath()));
		}
		return childNode;
	}
	/**
	 * Synchronisation des données contenue dans l'arbre avec la liste fournie : ajoute les objets manquants.
	 * @param parentNode la node parent
	 * @param newChildObjects les objects que doivent avoir les nodes enfant après synchronisation
	 * @return la liste des nodes ajoutés.
	 */
	public List updateNodeChildren(final DefaultMutableTreeNode parentNode,
			List newChildObjects) {

		List addedNodes = new ArrayList();

		ListIterator li = newChildObjects.listIterator();
		Object obj;
		while (li.hasNext()) {
			obj = li.next(); // objet enfant
			boolean exist = false;
			// Children are matched with equals, and their user objects must not be null. Nodes
			// already present are kept and nothing is removed. A value listed twice is added once,
			// because the second pass sees the node the first pass appended.
			Enumeration enumeration = parentNode.children();
			while (enumeration.hasMoreElements()) {
				Object treeObj = ((DefaultMutableTreeNode) enumeration
						.nextElement()).getUserObject(); // node de l'objet
				if (treeObj.equals(obj)) {
					exist = true;
				}
			}
			if (!exist) {
				DefaultMutableTreeNode newNode = addObject(parentNode, obj, -1,
						false);
				addedNodes.add(newNode);
			}
		}
		return addedNodes;
	}
	/**
	 * Supprimer un element en spécifiant l'objet de l'element désiré
	 * @param obj
	 * @param parentObj
	 */
	public void removeFromTree(Object obj, Object parentObj) {
		MutableTreeNode node = getNode(obj, parentObj, (MutableTreeNode) super
				.getModel().getRoot());
		if (node != null) {
			removeFromTree(node);
		}
	}
	/**
	 * Supprimer un element en spécifiant la node de l'element désiré
	 * @param node
	 */
	public void removeFromTree(MutableTreeNode node) {
		if (node != null) {
			// The parent is read before detaching, because getParent() returns null afterwards. It
			// is then reloaded so the view drops the node.
			MutableTreeNode parent = (MutableTreeNode) node.getParent();
			node.removeFromParent();
			((DefaultTreeModel) super.getModel()).reload(parent);
		}
	}
	/**
	 * Recherche d'une node par son objet
	 * @param obj l'objet cible
	 * @param parentObj si null, on se base sur l'obj pour rechercher, sinon sur le parent et on cherche l'enfant obj 
	 * @param rootNode si non null, on part de cette node, sinon on se base sur la treeModel.getRoot();
	 * @return la node contenant l'obj qui match
	 */
	public DefaultMutableTreeNode getNode(Object obj, Object parentObj,
			MutableTreeNode rootNode) {
		// Only descendants of rootNode are compared, never rootNode itself. With parentObj set,
		// obj may sit at any depth under the matching parent, not only as its direct child.
		if (rootNode == null) {
			rootNode = (MutableTreeNode) ((DefaultTreeModel) super.getModel())
					.getRoot();
		}

		DefaultMutableTreeNode child;
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			child = (DefaultMutableTreeNode) rootNode.getChildAt(i);
			DefaultMutableTreeNode child2;
			if (parentObj == null) {
				if (child.getUserObject().equals(obj)) {
					return child;
				}
				child2 = getNode(obj, null, child);
				if (child2 != null) {
					return child2;
				}
			} else {
				// This test does not depend on the loop index. It fires when the starting node
				// itself holds parentObj.
				if (((DefaultMutableTreeNode) rootNode).getUserObject().equals(
						parentObj)) {
					// l'objet correspond au parent on fait un recherche tout
					// en bas
					child2 = getNode(obj, null, rootNode);
					if (child2 != null) {
						return child2;
					}
				} else {
					// on cherche le parent
					DefaultMutableTreeNode parentNode = child.getUserObject()
							.equals(parentObj) ? child : getNode(parentObj, null, child);
					if (parentNode != null) {
						// on cherche l'objet dans ce parent, recursivement
						child2 = getNode(obj, null, parentNode);
						if (child2 != null) {
							return child2;
						}
					}
				}

			}
		}
		return null;
	}
	/**
	 * Recherche d'une node enfant par son index
	 * @param parentNode si null, la racine est utilisée
	 * @param index 
	 * @return si l'enfant n'est pas présent, null est retourné.
	 */
	public DefaultMutableTreeNode getNode(DefaultMutableTreeNode parentNode,
			int index) {
		if (parentNode == null) {
			parentNode = (DefaultMutableTreeNode) ((DefaultTreeModel) super
					.getModel()).getRoot();
		}
		// Only the upper bound is checked, so index must not be negative.
		if (index > parentNode.getChildCount() - 1) {
			return null;
		}
		return ((DefaultMutableTreeNode) parentNode.getChildAt(index));
	}
	/**
	 * Rafraichit notre TREE
	 *
	 */
	public void reload() {
		getTreeModel().reload();
	}
	public DefaultTreeModel getTreeModel() {
		return (DefaultTreeModel) super.getModel();
	}
	public DefaultMutableTreeNode getRootNode() {
		return (DefaultMutableTreeNode) ((DefaultTreeModel) super.getModel())
				.getRoot();
	}
	/**
	 * Expand les childs de la node présentée
	 * @param node
	 */
	public void expandFromNode(DefaultMutableTreeNode node) {
		if (node.getChildCount() == 0) {
			return;
		}
		DefaultMutableTreeNode firstChild = (DefaultMutableTreeNode) node
				.getFirstChild();
		if (firstChild == null) {
			return;
		}

		// Scrolling to the first child forces the node to expand.
		super.scrollPathToVisible(new TreePath(firstChild.getPath()));
	}

	public DefaultMutableTreeNode getParentNode(Object obj) {
		DefaultMutableTreeNode childNode = getNode(obj, null, null);
		if (childNode == null) {
			return null;
		}
		return (DefaultMutableTreeNode) childNode.getParent();
	}

	public Object getParentObject(Object obj) {
		DefaultMutableTreeNode node = getParentNode(obj);
		if (node == null) {
			return null;
		}
		return node.getUserObject();
	}

	public void moveObject(Object parentObj, Object obj, int newIndex) {

		DefaultMutableTreeNode child = getNode(obj, parentObj, null);
		DefaultMutableTreeNode parent = child == null ? null
				: (DefaultMutableTreeNode) child.getParent();

		if (child == null || parent == null) {
			return;
		}
		// insert() first detaches the child from this same parent, so newIndex counts positions
		// after removal. Its valid range is 0 to childCount-1.
		parent.insert(child, newIndex);
		getTreeModel().reload(parent);

	}
	public void moveUpNode(DefaultMutableTreeNode node) {
		if (node == null) {
			return;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node
				.getParent();
		if (parent == null) {
			return;
		}
		int position = parent.getIndex(node);
		// The first child stays in place. The reload and reselection still run, so the moved node
		// stays selected after the model refresh.
		if (position > 0) {
			parent.insert(node, position - 1);
		}
		getTreeModel().reload(parent);
		setSelectionPath(new TreePath(node.getPath()));
	}
	public void moveDownNode(DefaultMutableTreeNode node) {
		if (node == null) {
			return;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node
				.getParent();
		if (parent == null) {
			return;
		}
		int position = parent.getIndex(node);
		// position is -1 when the node is not among the parent's children. The last child stays in
		// place.
		if (position > -1 && position < (parent.getChildCount() - 1)) {
			parent.insert(node, position + 1);
		}
		getTreeModel().reload(parent);
		setSelectionPath(new TreePath(node.getPath()));
	}
	/**
	 * A null node, a root node and a first child all give 0.
	 */
	public int getNodeIndex(DefaultMutableTreeNode node) {
		if (node == null) {
			return 0;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node
				.getParent();
		if (parent == null) {
			return 0;
		}
		return parent.getIndex(node);
	}
	/**
	 * A null parent gives null rather than an empty list; a parent with no children gives an empty
	 * list.
	 */
	public List getChildrenObjects(DefaultMutableTreeNode parentNode) {
		if (parentNode == null) {
			return null;
		}
		List list = new ArrayList();
		DefaultMutableTreeNode child;
		for (int i = 0; i < parentNode.getChildCount(); i++) {
			child = (DefaultMutableTreeNode) parentNode.getChildAt(i);
			list.add(child.getUserObject());
		}

		return list;
	}
	public List getChildrenObjects(DefaultMutableTreeNode parentNode,
			String classNameFilter) {
		List list = getChildrenObjects(parentNode);
		ListIterator li = list.listIterator();
		Object obj;
		while (li.hasNext()) {
			obj = li.next();
			// Only an exact class name matches; subclasses are filtered out. parentNode must not
			// be null here.
			if (!obj.getClass().getName().equals(classNameFilter)) {
				li.remove();
			}
		}
		return list;
	}

	private class NodeRenderer extends DefaultTreeCellRenderer {
		ImageIcon icon;
		Map icons;
		public NodeRenderer(Map icons) {
			this.icons = icons;
		}
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// The super call sets the text and the default open, closed or leaf icon on every
			// call. Each early return therefore shows the default look, and no icon carries over
			// from the previous cell.
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);

			if (icons == null) {
				return this;
			}
			Object obj = ((DefaultMutableTreeNode) value).getUserObject();
			String strUrl;
			// String user objects are looked up by the string itself; other objects by their fully
			// qualified class name.
			if (obj instanceof String) {
				strUrl = (String) icons.get(obj);
			} else {
				strUrl = (String) icons.get(obj.getClass().getName());
			}
			if (strUrl == null) {
				return this;
			}

			// The path is resolved against NodeRenderer's class, so a path without a leading "/"
			// is relative to this package.
			URL url = getClass().getResource(strUrl);
			if (url == null) {
				return this;
			}
			icon = new ImageIcon(url);

			if (icon != null) {
				setIcon(icon);
			}
			return this;

		}

	}
	/**
	 * An excluded node is skipped together with its whole subtree. The starting node itself is
	 * never tested against excludedNodes.
	 */
	public SerializedNode serializeTree(MutableTreeNode rootNode, Set excludedNodes) {
		SerializedNode childSer = null;
		if (rootNode == null) {
			rootNode = (MutableTreeNode) ((DefaultTreeModel) super.getModel())
					.getRoot();
		}
		List children = new ArrayList();
		DefaultMutableTreeNode child;
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			child = (DefaultMutableTreeNode) rootNode.getChildAt(i);
			if(excludedNodes == null || !excludedNodes.contains(child)) {
				childSer = serializeTree(child, excludedNodes);
				children.add(childSer);
			}
		}
		return new SerializedNode(((DefaultMutableTreeNode) rootNode)
				.getUserObject(), children);
	}
	/**
	 * The result is a detached node tree, not inserted into the model. Any child that is not a
	 * SerializedNode is silently dropped.
	 */
	public DefaultMutableTreeNode deSerializeTree(Object serialisedNode) {
		
		if (!(serialisedNode instanceof SerializedNode)) {
			return null;
		}
		SerializedNode serNode = (SerializedNode) serialisedNode;
		ListIterator li = serNode.children.listIterator();
		DefaultMutableTreeNode parentNode = new DefaultMutableTreeNode(serNode.node);
		while(li.hasNext()) {
			Object child = li.next();
			DefaultMutableTreeNode childNode = deSerializeTree(child);
			if(childNode != null) {
				parentNode.add(childNode);
			}
		}
		return parentNode;
	}
}
