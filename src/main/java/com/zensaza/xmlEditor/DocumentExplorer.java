/*
 * Shows an XML document as an editable Swing tree: a CustomDOMTree holds the DOM, a DomTreeModel
 * wraps it for display, and loadFile or setNewTree must install both before any action runs. Mouse
 * clicks, right-clicks, tree expansion and drops all route through setCurrentSelection, which
 * fills the shared currentTreeNode, currentDomNode and currentElement fields that executeAction,
 * editNode and moveNode then read. The right-click popup is rebuilt each time from the schema's
 * allowed children, and its entries come back to executeAction by name. Copy, cut, paste and
 * drag-and-drop share one string format of marker-prefixed nodes carried on
 * EditorPanel.localClipboard. Each change is reported to the registered TreeExplorerListeners.
 */
package com.zensaza.xmlEditor;

import com.zensaza.util.ActionManager;
import com.zensaza.util.Actions;
import com.zensaza.util.ListChooser;
import com.zensaza.util.SerializedObjectStringSelection;
import com.zensaza.xml.CustomDOMTree;
import com.zensaza.xml.DomTreeModel;
import com.zensaza.xml.MySchema;
import com.zensaza.xml.SerializableDomNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DocumentExplorer extends JTree implements MouseListener, DropTargetListener, DragSourceListener , DragGestureListener,
											ActionManager, TreeWillExpandListener
{
	/**
	 * Largest number of child types listed directly in the "add..." submenu; longer lists are
	 * replaced by a single "..." entry that opens a list chooser.
	 */
	private static int MAX_POPUP_SIZE = 20;
	// mettre le séparateur à ascii 4
	public static char TRANSFERT_NODE_SEPARATOR = '\04';
	/**
	 * Marker written before a comment's text in the transfer string; paste reads it as the first
	 * character of a token.
	 */
	public static char TRANSFERT_COMMENT = '\02';
	/**
	 * Marker written before the data of any Text node, CDATA sections included; paste turns such a
	 * token into a CDATA section.
	 */
	public static char TRANSFERT_CDATA = '\03';
	/**
	 * Marker written before the serialized XML of an element; paste reparses the rest of the token
	 * as a fragment.
	 */
	public static char TRANSFERT_ELEMENT = '\05';

	protected DomTreeModel dataTreeModel;
	protected CustomDOMTree dataDOMTree;
	private EditorPanel mainPanel;
	private JPopupMenu currentPopupMenu = new JPopupMenu();
	private JMenu popupAdd;
	private Actions actions;

	/**
	 * Path under the mouse at the last click or press; "expand all" starts from it.
	 */
	private TreePath treePath;
	private TreePath[] treePaths;
	private Element currentElement;
	private Node currentDomNode;
	/**
	 * DOM node last sent to the attributes panel, so editNode does not reload the node that is
	 * already being edited.
	 */
	private Node previousCurrentDomNode;
	private DefaultMutableTreeNode currentTreeNode;
	private DragSource dragSource;
	private DropTarget dropTarget;
	private String rootType;
	/**
	 * Nodes captured by the last copy, cut or drag; after a cut or a move-drop is pasted, these
	 * source nodes are removed from the tree.
	 */
	private List draggedElements = new ArrayList();
	private List draggedNodes = new ArrayList();
	/**
	 * True when the clipboard content came from a copy or a shift-drag, so paste keeps the source
	 * nodes; false after a cut or a plain drag.
	 */
	private boolean copy;
	/**
	 * Allowed child types kept by mousePressed when there are too many for the submenu, read back
	 * by the "..." action.
	 */
	private List allowedChildElementTypes;
	private ListChooser listChooser = new ListChooser();
	private Point currentMouseLocation;
	/**
	 * User objects of a multi-node selection; clicking one of them reselects the whole set,
	 * clicking anything else forgets it.
	 */
	private Collection userObjectsSelection = new HashSet();
	private static String PCDATA = "PCDATA";
	private static String COMMENT = "COMMENT";
	protected boolean alwaysAddPCData=true;
	private boolean addCommentAllowed;
	private boolean editOnExpand = true;
	private DocumentExplorer documentExplorer;
	private Collection listeners = new HashSet();

	/**
	 * Builds the tree with a placeholder "?" root until a document is loaded, and registers popup
	 * actions whose names match the branches of executeAction.
	 */
	public DocumentExplorer(EditorPanel mainPanel)
	{
		this.mainPanel = mainPanel;
		documentExplorer = this;
		setScrollsOnExpand(true);
		setCellRenderer(new DomCellRenderer(mainPanel.getIcons()));
		this.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		addTreeWillExpandListener(this);
		this.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("?")));
		addMouseListener(this);
		dragSource = new DragSource();
		// Drags start as moves; the drag gesture later decides whether the paste keeps the source.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
		dropTarget = new DropTarget(this, this);
		actions = new Actions(this);
		popupAdd = new JMenu("add...");
		currentPopupMenu.add(popupAdd);
		putClientProperty("JTree.lineStyle", "Angled");
		actions.registerAction(currentPopupMenu, "edit");
		actions.registerAction(currentPopupMenu, "delete", null, KeyEvent.VK_D, InputEvent.CTRL_MASK);
		actions.registerAction(currentPopupMenu, "view xml");
		actions.registerAction(currentPopupMenu, "move up");
		actions.registerAction(currentPopupMenu, "move down");
		actions.registerAction(currentPopupMenu, "copy", null, KeyEvent.VK_C, InputEvent.CTRL_MASK);
		actions.registerAction(currentPopupMenu, "cut", null, KeyEvent.VK_X, InputEvent.CTRL_MASK);
		actions.registerAction(currentPopupMenu, "paste", null, KeyEvent.VK_V, InputEvent.CTRL_MASK);
		actions.registerAction(currentPopupMenu, "expand all");
		currentPopupMenu.addSeparator();
		actions.registerAction(currentPopupMenu, "validate", null);
		currentPopupMenu.addSeparator();
	}
	/**
	 * Parses the URL into a new DOM, optionally validating, and returns the parser messages; a
	 * missing root element or any other failure is rethrown as MyXmlEditorException carrying the
	 * exception text.
	 */
	public String loadFile(URL url, boolean validate) throws MyXmlEditorException
	{
		try
		{
			dataDOMTree = new CustomDOMTree(url, validate);
			if (dataDOMTree.getRootElement() == null) throw new MyXmlEditorException(dataDOMTree.getParseMessages());
			currentTreeNode = (DefaultMutableTreeNode)super.getModel().getRoot();
			String label = dataDOMTree.getRootElement().getTagName();
			mainPanel.tabbedPaneLeft.setTitleAt(0, label);
			dataTreeModel = new DomTreeModel(dataDOMTree);
			this.setModel(dataTreeModel);
			setScrollsOnExpand(true);
			return dataDOMTree.getParseMessages();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new MyXmlEditorException(e.toString());
		}
	}

	/**
	 * Starts an empty document from a schema; the root type comes from rootType when the schema
	 * knows it, otherwise the user picks one from the sorted list of element types.
	 */
	public void setNewTree(URL schemaUrl) throws Exception
	{
		dataDOMTree = new CustomDOMTree();
		dataDOMTree.initTree(schemaUrl);
		List elementTypeList = dataDOMTree.getSchema().getAllElementTypes();
		String rootTypeName = null;
		if ((rootType == null) ||
			(elementTypeList.indexOf(rootType) < 0))
		{
			// After sorting, the first name that appears twice is preselected in the chooser and
			// one copy is dropped; for example [a, b, b, c] becomes [a, b, c] with b preselected.
			Collections.sort(elementTypeList);
			Object rootObject = null;
			for(int i = 0; i< elementTypeList.size(); i++)
				if (i!=0)
				{
					if (elementTypeList.get(i).equals(elementTypeList.get(i-1)))
					{
						rootObject = elementTypeList.get(i-1);
						elementTypeList.remove(i);
						break;
					}
				}

			rootTypeName = listChooser.choose(elementTypeList, "Choose root element", new Point(100, 100), rootObject).toString();
		}
		else
		{
			rootTypeName = rootType;
		}
		// Stops without touching the current model when no root type was obtained.
		if (rootTypeName == null) return;
		dataDOMTree.setRootElement(rootTypeName);
		mainPanel.tabbedPaneLeft.setTitleAt(0, rootTypeName);
		dataTreeModel = new DomTreeModel(dataDOMTree);
		this.setModel(dataTreeModel);
		currentTreeNode = (DefaultMutableTreeNode)super.getModel().getRoot();
		fireTreeExplorerEvent(new TreeExplorerEvent(this, currentTreeNode, TreeExplorerEvent.CREATE));
	}

	/**
	 * Starts an empty document with the given root element name and no schema lookup.
	 */
	public void setNewTree(String rootElementType) throws Exception
	{
		dataDOMTree = new CustomDOMTree();
		dataDOMTree.setRootElement(rootElementType);
		mainPanel.tabbedPaneLeft.setTitleAt(0, rootElementType);
		dataTreeModel = new DomTreeModel(dataDOMTree);
		this.setModel(dataTreeModel);
		currentTreeNode = (DefaultMutableTreeNode)super.getModel().getRoot();
		fireTreeExplorerEvent(new TreeExplorerEvent(this, currentTreeNode, TreeExplorerEvent.CREATE));
	}

	public void saveTree(URL url) throws Exception
	{
		dataDOMTree.save(url);
	}

    /**
     * Dispatches a popup or shortcut action by name against the current selection; the return
     * value is true only on the paste paths that complete or are cancelled at the inside/beside
     * prompt, false elsewhere.
     */
    public boolean executeAction(String actionName, ActionEvent evt)
    {
		mainPanel.setStateBar("");
		mainPanel.setMessage("", false);

		if (actionName.equals("..."))
		{
			// The "..." entry exists only when mousePressed stored more than MAX_POPUP_SIZE
			// allowed types; the chosen type is added under the current node.
			Collections.sort(allowedChildElementTypes);
			String elementType =  listChooser.choose(allowedChildElementTypes, "New element", currentMouseLocation).toString();
			addNode(elementType);
		}
		else if (actionName.equals("edit"))
		{
			if (currentDomNode != null)
			{
				if (currentDomNode instanceof Element) editElement((Element) currentDomNode, dataDOMTree.getSchema());
				else if (currentDomNode instanceof CharacterData) {
					editTextNode((CharacterData) currentDomNode, dataDOMTree.getSchema());
				}
			}
		}
		else if(actionName.equals("delete"))
		{
			int ok = JOptionPane.showConfirmDialog(this, "I really want to delete this node");
			if (ok == JOptionPane.YES_OPTION)
			{
				// Every selected path is deleted, not only the clicked one; elements the schema
				// requires prompt the user to delete them anyway.
				treePaths = getSelectionPaths();
				if (treePaths != null)
				{
					for(int i = 0; i < treePaths.length; i++)
					{
						Object node = treePaths[i].getLastPathComponent();
						Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
						// Without a schema, or for non-element nodes, deletion happens with no
						// schema check.
						if (userObject instanceof Element && dataDOMTree.getSchema() != null)
						{
							 try
							 {
								 if (!dataTreeModel.canDelete((Element) userObject, dataDOMTree.getSchema()))
									 throw new MyXmlEditorException(((Element) userObject).getTagName() + " cannot be deleted: the schema requires it");
								 dataTreeModel.removeNodeFromParent((DefaultMutableTreeNode)node);
								 fireTreeExplorerEvent(new TreeExplorerEvent(this, (DefaultMutableTreeNode)node,
								 							TreeExplorerEvent.DELETE));
								 mainPanel.getAttributesPanel().clear();
							 }
							 catch(Exception e)
							 {
								 ok = JOptionPane.showConfirmDialog(this, e.toString() + "\nContinue anyway ?");
								 if (ok == JOptionPane.YES_OPTION)
								 {
									 dataTreeModel.removeNodeFromParent((DefaultMutableTreeNode)node);
									 fireTreeExplorerEvent(new TreeExplorerEvent(this, (DefaultMutableTreeNode)node,
									 							TreeExplorerEvent.DELETE));
								 }
							 }
						 }
						 else
						 {
							 dataTreeModel.removeNodeFromParent((DefaultMutableTreeNode)node);
							 fireTreeExplorerEvent(new TreeExplorerEvent(this, (DefaultMutableTreeNode)node,
							 							TreeExplorerEvent.DELETE));
							 mainPanel.getAttributesPanel().clear();
						 }
				    }
				}
			}
		}
   		else if(actionName.equals("expand all"))
   		{
   			// Expands from the path under the last mouse click, not from the whole selection.
   			expandAll(treePath);
   		}
   		else if(actionName.equals("view xml"))
   		{
			String xmlText = dataDOMTree.getXmlText(currentDomNode, false, false);
			try
			{
				mainPanel.xMLStyledDocument.clear();
				mainPanel.xMLStyledDocument.insertString(0, xmlText);
			}
			catch (Exception e) {e.printStackTrace();}
			if (currentElement != null)
			mainPanel.jScrollPaneTextLabel = currentElement.getTagName();
			mainPanel.tabbedPaneRight.setSelectedComponent(mainPanel.jScrollPaneText);
			mainPanel.tabbedPaneRight.setTitleAt(1, mainPanel.jScrollPaneTextLabel); // no change event when the tab is already selected
   		}
   		else if(actionName.equals("move up"))
   		{
   			moveNode(currentTreeNode, -1);
  		}
   		else if(actionName.equals("move down"))
   		{
   			moveNode(currentTreeNode, 1);
   		}
		else if(actionName.equals("copy"))
   		{
   			// Copy and cut both serialize the current selection into the local clipboard; only the
   			// copy flag differs, and a cut removes the sources later, when paste succeeds.
   			Transferable sel = getTextTransferable();
   			EditorPanel.localClipboard.setContents(sel, null);
   			copy = true;
   		}
		else if(actionName.equals("cut"))
   		{
   			Transferable sel = getTextTransferable();
   			EditorPanel.localClipboard.setContents(sel, null);
   			copy = false;
   		}
		else if(actionName.equals("paste"))
   		{
			// Paste reads the first flavor of the local clipboard as a string, splits it at the
			// node separator and rebuilds each token by its leading marker; tokens with no known
			// marker are skipped.
			Transferable transferable = EditorPanel.localClipboard.getContents(null);
			boolean pasteOK = true;
			boolean canCopyInside = false;
			boolean canCopyBeside = false;
			boolean copyInsideDone = false;
			try
			{
				Object transferData = transferable.getTransferData(transferable.getTransferDataFlavors()[0]);
				if (transferData instanceof String)
				{
					StringTokenizer stkz = new StringTokenizer((String) transferData, "" + TRANSFERT_NODE_SEPARATOR);
					while (stkz.hasMoreTokens())
					{
						String nodeStr = stkz.nextToken();
						Node newNode;
						if (nodeStr.indexOf(TRANSFERT_COMMENT) == 0)
						{
							newNode = dataDOMTree.createComment(nodeStr.substring(1));
						}
						else if (nodeStr.indexOf(TRANSFERT_CDATA) == 0)
						{
							newNode = dataDOMTree.createCDATASection(nodeStr.substring(1));
						}
						else if (nodeStr.indexOf(TRANSFERT_ELEMENT) == 0)
						{
							newNode = dataDOMTree.parseXmlFragment(nodeStr.substring(1), false);

						}
						else continue;
						Element parentElement = currentElement;
						// Pasting needs a current element; with none selected the action ends
						// here.
						if (parentElement == null) return false;
						if (newNode instanceof Element)
						{
							Element newElement = (Element)newNode;
							String type = newElement.getTagName();
							// The inside-or-beside choice is made once, for the first pasted
							// element, and applied to all later elements of the same paste.
							if (!copyInsideDone)
							{
								canCopyInside = dataDOMTree.getSchema().canMove(newElement, currentElement, dataDOMTree);
								// Beside means becoming a sibling, so it is only offered when the
								// current element has an element parent that the schema lets the
								// new element enter.
								canCopyBeside = currentElement.getParentNode() instanceof Element && dataDOMTree.getSchema().canMove(newElement, (Element)currentElement.getParentNode(), dataDOMTree);

								if (canCopyInside  && canCopyBeside)
								{
									Object[] options = { "inside", "beside", "cancel" };
									int ok = JOptionPane.showOptionDialog(mainPanel, "Where do you want to paste", "paste",
									    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null, options, options[0]);
									if (ok == 0)
									{
										canCopyInside = true;
										canCopyBeside = false;
									}
									else if (ok == 1)
									{
										canCopyBeside = true;
										canCopyInside = false;
									}
									else return true;
								}
								copyInsideDone = true;
							}

							if (canCopyInside)
							{

									// Inside: the node goes where the model places that element
									// type among the current node's children, and its DOM subtree
									// is mirrored as tree nodes.
									int insertPosition = dataTreeModel.getInsertPosition(type, currentTreeNode);
									DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(newElement.cloneNode(true));
									dataTreeModel.insertNodeInto(newTreeNode, currentTreeNode, insertPosition);
									dataTreeModel.addChildrenElementsToNode(newTreeNode);
									fireTreeExplorerEvent(new TreeExplorerEvent(this, newTreeNode, TreeExplorerEvent.CREATE));
							}
							else if (canCopyBeside)
							{
								// Beside: the copy is placed right after the current node in its
								// parent; with the current node at index 2, it lands at index 3.
								int insertPosition = ((DefaultMutableTreeNode)currentTreeNode.getParent()).getIndex(currentTreeNode) + 1;
								DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(newElement.cloneNode(true));
								dataTreeModel.addChildrenElementsToNode(newTreeNode);
								dataTreeModel.insertNodeInto(newTreeNode, (DefaultMutableTreeNode)currentTreeNode.getParent(), insertPosition);
								fireTreeExplorerEvent(new TreeExplorerEvent(this, newTreeNode, TreeExplorerEvent.CREATE));
							}
							else
							{
								// Neither placement is allowed by the schema; the user may force
								// the paste beside the current node, or refuse, which marks the
								// paste as failed so a cut keeps its source.
								int ok = JOptionPane.showConfirmDialog(this, "illegal paste ! Paste although ?");
								if (ok == JOptionPane.YES_OPTION)
								{
									pasteOK = true;
									int insertPosition = ((DefaultMutableTreeNode)currentTreeNode.getParent()).getIndex(currentTreeNode) + 1;
									DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(newElement.cloneNode(true));
									dataTreeModel.insertNodeInto(newTreeNode, (DefaultMutableTreeNode)currentTreeNode.getParent(), insertPosition);
									dataTreeModel.addChildrenElementsToNode(newTreeNode);
									fireTreeExplorerEvent(new TreeExplorerEvent(this, newTreeNode, TreeExplorerEvent.CREATE));
								}
								else
								{
									Toolkit.getDefaultToolkit().beep();
								 	pasteOK = false;
								 	mainPanel.setMessage("cannot paste to this position", true);
								}
							}
						}
						else if (newNode instanceof CharacterData)
						{

							DefaultMutableTreeNode insertTreeNode;
							// Text, comment and CDATA tokens always go right after the current
							// node; at the root, getIndex of the root in itself gives -1, so the
							// node is inserted first under the root, at index 0.
							if (currentTreeNode == getModel().getRoot() )
								insertTreeNode = currentTreeNode;
							else insertTreeNode = (DefaultMutableTreeNode)currentTreeNode.getParent();
							int insertPosition = insertTreeNode.getIndex(currentTreeNode) + 1;
							DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(newNode.cloneNode(true));
							dataTreeModel.insertNodeInto(newTreeNode, insertTreeNode, insertPosition);
							dataTreeModel.addChildrenElementsToNode(newTreeNode);
							fireTreeExplorerEvent(new TreeExplorerEvent(this, newTreeNode, TreeExplorerEvent.CREATE));
						}
					}

					// Completes a cut or a move-drop by removing the captured source nodes, then
					// forgets them so a second paste only copies.
					if (!copy && pasteOK)
					{
						ListIterator draggedNodesIterator = draggedNodes.listIterator();
						while (draggedNodesIterator.hasNext())
						{
							DefaultMutableTreeNode draggedNode =(DefaultMutableTreeNode) draggedNodesIterator.next();
							dataTreeModel.removeNodeFromParent(draggedNode);
							fireTreeExplorerEvent(new TreeExplorerEvent(this, currentTreeNode,
							 							TreeExplorerEvent.CREATE));
						}
						draggedNodes.clear();
						return true;
					}
					return true;
				}
				else return false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		else if(actionName.equals("validate"))
		{
			// Validates the current element, or the whole document when none is selected.
			validate(currentElement);
		}
		else if(actionName.equals("new Element..."))
		{
		     // Used when there is no schema: the user types any element name.
		     String elementName = JOptionPane.showInputDialog(this, "new Element name");
		     if (elementName != null)  addNode(elementName);
		}
		else if ((evt != null) && (evt.getSource().getClass().getName().indexOf("JMenu") > -1))
		{
			String elementType = evt.getActionCommand();
			addNode(elementType);
		}
		return false;
	}

    public void actionsEnable(){}

    /**
     * A single click selects and edits the node; a Ctrl-click only updates the selection fields,
     * so the multi-selection can grow without switching the edited node.
     */
    public void mouseClicked(MouseEvent e)
    {
		mainPanel.setStateBar("");
		setCurrentSelection(e.getPoint());
		if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0) return;
		else if (e.getClickCount()==1)
 		{
    		editNode();
		}
    }

    /**
     * Right-press rebuilds the "add..." submenu for the pressed node and shows the popup; other
     * buttons are ignored.
     */
    public void mousePressed(MouseEvent evt)
    {
		if (!SwingUtilities.isRightMouseButton(evt)) return;
 	   	setCurrentSelection(evt.getPoint());
		if ((currentDomNode== null)) return;
		if (SwingUtilities.isRightMouseButton(evt))
		{
			popupAdd.removeAll();
			MySchema schema = dataDOMTree.getSchema();
			if (currentDomNode instanceof Element && schema !=  null)
			{
				// Entries are pushed to the front, so the final order is comment, then the simple
				// type or PCDATA, then the allowed elements; for example [b, c] with PCDATA and
				// comments allowed becomes [COMMENT, PCDATA, b, c].
				List list = schema.getAlllowedChildElementTypes(currentElement, dataDOMTree);
				String simpleType;
				if ((simpleType = schema.getSimpleTypeAllowed(currentElement)) != null)
				{
						list.add(0,simpleType);
				} else if (schema.isPCDATAAllowed(currentElement)) list.add(0,PCDATA);
				if (addCommentAllowed) list.add(0, COMMENT);
				if(list.size() == 0) popupAdd.setEnabled(false);
				else if (list.size() <= MAX_POPUP_SIZE)
				{
					popupAdd.setEnabled(true);
					ListIterator li = list.listIterator();
					while(li.hasNext())
					{
						String actionName = (String) li.next();
						actions.registerAction(popupAdd, actionName);
					}
				}
				else
				{
					allowedChildElementTypes = list;
					actions.registerAction(popupAdd, "...");
				}
				try
				{
					// Delete is disabled for elements the schema requires, and left enabled when
					// that check throws.
					if(dataTreeModel.canDelete(currentElement, dataDOMTree.getSchema())) actions.setEnabled("delete", true);
					else actions.setEnabled("delete", false);
				}
				catch(Exception e) {actions.setEnabled("delete", true);}
			}
			else if (currentDomNode instanceof Element)
			{
				// Without a schema, PCDATA is offered unless the first child is already text or
				// CDATA, and any element name may be typed.
				Node childNode = currentDomNode.getFirstChild();
				if (!(childNode instanceof Text || childNode instanceof CDATASection))
					actions.registerAction(popupAdd, PCDATA);
				actions.registerAction(popupAdd, "new Element...");
			}
			if (currentDomNode instanceof CharacterData)
			{
				actions.setEnabled("validate", false);
				actions.setEnabled("view xml", true);
				actions.setEnabled("expand all", false);
			}
			else
			{
				actions.setEnabled("validate", true);
				actions.setEnabled("view xml", true);
				actions.setEnabled("expand all", true);
			}
			if (currentPopupMenu != null)
			{
				Point p = getPopupPosition(evt);
				currentPopupMenu.show(evt.getComponent(),p.x, p.y);

			}
		}
    }

    public void mouseExited(MouseEvent evt){}

    public void mouseEntered(MouseEvent evt){}

    /**
     * Stores the mouse point and clears the current DOM node and element before looking up the
     * path, so a click on empty space leaves no current node.
     */
    private Object setCurrentSelection(Point p)
    {
    	currentMouseLocation = p;
 	   	currentElement = null;
 	   	currentDomNode = null;
		treePath = this.getPathForLocation((int)p.getX(), (int)p.getY());
		if (treePath == null) return null;
    	return setCurrentSelection(treePath);
    }

    /**
     * Sets the current tree node from the path, and the DOM node and element from its user object;
     * user objects that are not DOM nodes leave both null.
     */
    private Object setCurrentSelection(TreePath treePath)
    {
    	Rectangle rect = getPathBounds(treePath);
    	currentMouseLocation = new Point(rect.x, rect.y);
 	   	currentElement = null;
 	   	currentDomNode = null;
		if (treePath == null) return null;
		currentTreeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
		Object userObject = currentTreeNode.getUserObject();
		if (!(userObject instanceof Node)) return null;
		currentDomNode = (Node)userObject;
		if (userObject instanceof Element) currentElement = (Element)userObject;
		// Clicking a member of the saved multi-selection reapplies the whole set; clicking
		// elsewhere discards it.
		if (userObjectsSelection.contains(userObject))
		{
			selectElements(userObjectsSelection);
		}
		else
		{
			userObjectsSelection.clear();
		}
		return userObject;
    }


    public void mouseReleased(MouseEvent mouseEvent){}

	/**
	 * Expanding a node also selects and edits it; the expansion itself is never vetoed.
	 */
	public void treeWillExpand(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException
	{
		setCurrentSelection(treeExpansionEvent.getPath());
		editNode();
	}
	public void treeWillCollapse(TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException	{}

   	/**
   	 * Loads the current node into the attributes panel, but only once the panel accepts its
   	 * pending input, and not again if this node is already the one being edited.
   	 */
   	public void editNode()
   	{
		if (mainPanel.getAttributesPanel().validateInput(true))
		{
				if (currentDomNode == previousCurrentDomNode) return;
				previousCurrentDomNode = currentDomNode;
			 	if (currentDomNode instanceof Element) editElement((Element)currentDomNode, dataDOMTree.getSchema());
			 	else if (currentDomNode instanceof CharacterData) editTextNode((CharacterData)currentDomNode, dataDOMTree.getSchema());
				// nodeChanged lets the tree redraw the label after edits.
				if (currentTreeNode != null)
					dataTreeModel.nodeChanged(currentTreeNode);
        }
   	}

	public void editTextNode(CharacterData charData, MySchema schema)
	{
		mainPanel.getAttributesPanel().editTextNode(charData, schema);
		mainPanel.focusToAttributesPanel();
		fireTreeExplorerEvent(new TreeExplorerEvent(this, currentTreeNode, TreeExplorerEvent.SELECT));
	}

	/**
	 * Shows the element in the attributes panel; when that throws, the error goes to the message
	 * bar and no select event is fired.
	 */
	public void editElement(Element element, MySchema schema)
	{
		if (currentTreeNode == null) return;
		if (element == null) return;
		try
		{
			mainPanel.getAttributesPanel().editElement(element, schema);
		}
		catch (Exception e){mainPanel.setMessage(e.toString(), true); return;}
		if (schema != null)
		{
			String str  = mainPanel.getAttributeAnnotationSymbol();
			String annotation = schema.getAnnotations(element);
			mainPanel.getAttributesPanel().setElementAnnotations(annotation);
			// The message bar shows the annotation only up to the first attribute annotation
			// symbol, while the attributes panel receives it in full.
			int p = annotation.indexOf(str);
			if (p > -1) annotation = annotation.substring(0,p);
			mainPanel.setMessage(annotation, false);
		}
		mainPanel.focusToAttributesPanel();
		fireTreeExplorerEvent(new TreeExplorerEvent(this, currentTreeNode, TreeExplorerEvent.SELECT));
	}

	public DefaultMutableTreeNode addNode(String type)
	{
 		return addNode(type, true);
	}

	public DefaultMutableTreeNode addNode(String type, DefaultMutableTreeNode toNode)
	{
 		return addNode(type, toNode, true);
	}

	/**
	 * A non-null target node becomes the current tree node before the node is created, so later
	 * actions keep working on that target.
	 */
	public DefaultMutableTreeNode addNode(String type, DefaultMutableTreeNode toNode, boolean edit)
	{
		if (toNode != null) currentTreeNode = toNode;
		return addNode(type, edit);
	}

	/**
	 * Creates an empty node under the current tree node and opens it for editing when asked:
	 * COMMENT gives a comment, PCDATA an empty CDATA section, a name starting with "xs:" or "xsd:"
	 * an empty text node, and any other name an element with that tag.
	 */
	public DefaultMutableTreeNode addNode(String type, boolean edit)
	{
		Node newNode;
		if (type == COMMENT) newNode = dataDOMTree.createComment("");
		else if (type == PCDATA) newNode = dataDOMTree.createCDATASection("");
		else if ((type.indexOf("xs:") == 0)||(type.indexOf("xsd:")==0)) newNode = dataDOMTree.createTextNode("");
		else newNode = dataDOMTree.createElement(type);
		DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(newNode);
		// The model chooses the child index for the type, so new nodes follow the order the model
		// derives rather than the click position.
		int insertPosition = dataTreeModel.getInsertPosition(type, currentTreeNode);
		dataTreeModel.insertNodeInto(newTreeNode, currentTreeNode, insertPosition);
		scrollPathToVisible(new TreePath(newTreeNode.getPath()));
		fireTreeExplorerEvent(new TreeExplorerEvent(this, currentTreeNode, TreeExplorerEvent.CREATE));
   		if (edit)
   		{
			if (type == COMMENT || type == PCDATA || (newNode instanceof CharacterData))
			{
					editTextNode((CharacterData)newNode, dataDOMTree.getSchema());
			}
			else
			{
				editElement((Element)newNode, dataDOMTree.getSchema());
		     }
		}
		return newTreeNode;
	}


   /********************************* Custom functions *********************************/

	public CustomDOMTree getDataDOMTree()
	{
		return dataDOMTree;
	}

	public DomTreeModel getDataTreeModel()
	{
		return dataTreeModel;
	}

    /**
     * Shifts a node among its siblings by moveBy; it does nothing for the root, the first child
     * moving up, or the last child moving down, so with three children index 2 cannot move down
     * since 2 < 2 fails.
     */
    private void moveNode(DefaultMutableTreeNode node, int moveBy)
    {
    	if (node == null) return;
    	DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
    	if (parent == null) return;
    	int position = parent.getIndex(node);
    	if (((moveBy < 0) && (position >0)) || ((moveBy > 0) && (position > -1) && (position < parent.getChildCount()-1)))
    	{
    		try
     		{
	     		Object userObject = node.getUserObject();
	     		// Elements are checked against the schema for the new index; a refused move beeps
	     		// and is not made, while a failing check lets the user force it.
	     		if ((userObject instanceof Element) &&
				!dataDOMTree.getSchema().canMoveToPosition((Element)(userObject), position + moveBy))
				{
					Toolkit.getDefaultToolkit().beep();
					mainPanel.setMessage("cannot paste to this position", true);
				}
				else
				{
					dataTreeModel.moveNode(node, position + moveBy);
					fireTreeExplorerEvent(new TreeExplorerEvent(this, node, TreeExplorerEvent.CREATE));
				}
     		}
			catch(Exception e)
			{
	     		int ok = JOptionPane.showConfirmDialog(this, e.toString() + "\nContinue anyway ?");
	     		if (ok == JOptionPane.YES_OPTION)
     			{
					dataTreeModel.moveNode(node, position + moveBy);
					fireTreeExplorerEvent(new TreeExplorerEvent(this, node, TreeExplorerEvent.CREATE));
				}
			}
    	}
    }

	public Element getCurrentElement()
	{
		return currentElement;
	}

	public JPopupMenu getCurrentPopupMenu()
	{
		return currentPopupMenu;
	}

    public void dragExit(DropTargetEvent dropTargetEvent) {}

    public void dragOver(DragSourceDragEvent dragSourceDragEvent) {}

    public void dragEnter (DropTargetDragEvent dropTargetDragEvent)
    {
    	dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_MOVE);
    }

    public void dragExit(DragSourceEvent dragSourceEvent) {}

    public void dropActionChanged (DragSourceDragEvent dragSourceDragEvent) {}

    /**
     * A drop selects the node under the drop point, copies the dragged string into the local
     * clipboard and runs the same paste as the menu; the copy flag set by the drag gesture decides
     * whether sources are removed.
     */
    public void drop (DropTargetDropEvent dropTargetDropEvent)
    {
    	try
    	{
    		Transferable transferable = dropTargetDropEvent.getTransferable();
			if (transferable == null) dropTargetDropEvent.rejectDrop();
			Point p= dropTargetDropEvent.getLocation();
			setCurrentSelection(p);
			Object transferData = transferable.getTransferData(transferable.getTransferDataFlavors()[0]);
			Transferable selection = new StringSelection((String)transferData);
	 		EditorPanel.localClipboard.setContents(selection, null);
			dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			executeAction("paste", null);
			dropTargetDropEvent.dropComplete(true);
    	}
    	catch (Exception e)	{e.printStackTrace();}
    	finally
    	{
    		// Clearing here ensures a later paste does not remove the nodes of an earlier drag.
    		draggedElements.clear();
    		draggedNodes.clear();
    	}
    }

    public void dragOver(DropTargetDragEvent dropTargetDragEvent)
    {
    	dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

    public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {}

    /**
     * Drags carry the same marker string as copy; holding Shift keeps the sources, a plain drag
     * moves them.
     */
    public void dragGestureRecognized(DragGestureEvent dragGestureEvent)
    {
    	try
    	{
			Transferable sel = getTextTransferable();
		    if (sel == null) return;
		    if (dragGestureEvent.getTriggerEvent().isShiftDown())
	    	{
	    		dragGestureEvent.getDragSource().startDrag(dragGestureEvent, DragSource.DefaultMoveDrop, sel, this);
	    		copy =true;
			}
	    	else
	    	{
	    		 dragGestureEvent.getDragSource().startDrag(dragGestureEvent, DragSource.DefaultMoveDrop, sel, this);
	    		copy =false;
	    	}
		}
		catch (Exception e) {e.printStackTrace();}
    }

    public void dropActionChanged (DropTargetDragEvent dropTargetDragEvent) {}

    public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {}

    private StringSelection getNodeTransferable()
    {
    	treePaths = getSelectionPaths();
    	draggedNodes.clear();
    	if (treePaths != null)
    	{
    			Object userObject = null;
				try
				{
		    		Object[] serializedNodes = new Object[treePaths.length];
		    		for(int i = 0; i < treePaths.length; i++)
					{
						Object node = treePaths[i].getLastPathComponent();
						draggedNodes.add(node);
						userObject = ((DefaultMutableTreeNode)node).getUserObject();
		    			SerializableDomNode serNode = new SerializableDomNode((Node)userObject);
		    			serializedNodes[i] = serNode;
					}
					treePaths = null;
					return SerializedObjectStringSelection.getStringSelection(serializedNodes);
				}
				catch (Exception e)	{return null;}
    	}
    	else return null;
    }

    /**
     * Serializes every selected node as marker, content and separator into one string, and records
     * the selected tree nodes as the sources of a later cut; returns null when nothing is
     * selected.
     */
    private Transferable getTextTransferable()
    {
    	treePaths = getSelectionPaths();
    	draggedNodes.clear();
    	draggedElements.clear();
    	if (treePaths != null)
    	{
    		String text = "";
    		for(int i = 0; i < treePaths.length; i++)
			{
				Object node = treePaths[i].getLastPathComponent();
				Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
				draggedNodes.add(node);
    			if (userObject instanceof Node)
    			{
    				try
    				{
						if (userObject instanceof Text) // a CDATA section, or plain text carried as one
							text += TRANSFERT_CDATA +((CharacterData)userObject).getData()+
									TRANSFERT_NODE_SEPARATOR;
							else
							if (userObject instanceof Comment)
								text +=	TRANSFERT_COMMENT + ((CharacterData)userObject).getData()+
										TRANSFERT_NODE_SEPARATOR;
							else
			    				if (userObject instanceof Element)
			    					text += TRANSFERT_ELEMENT + dataDOMTree.getXmlText((Node)userObject, false, false, false)+
			    							TRANSFERT_NODE_SEPARATOR;
			    		// Nodes whose serialization throws are left out of the string but stay in
			    		// draggedNodes.
			    		draggedElements.add(userObject);
	    			}
	    			catch (Exception e){}
    			}
			}
			return new StringSelection(text);
    	}
    	else return null;
    }

    	/**
    	 * Expands the path and then each child path, depth first; each path that actually expands
    	 * fires treeWillExpand, which moves the current selection and edits that node.
    	 */
    	private void expandAll(TreePath treePath)
    	{
			{
				expandPath(treePath);
				TreeNode node = (TreeNode)treePath.getLastPathComponent();
				for(int i=0; i< node.getChildCount(); i++)
				{
					TreePath childPath = treePath.pathByAddingChild(node.getChildAt(i));
					expandAll(childPath);
				}
			}
    	}

	public void setRootType(String str)
	{
		rootType = str;
	}

	public void setDataDOMTree(CustomDOMTree domTree)
	{
		dataDOMTree = domTree;
	}

	public void setDataTreeModel(DomTreeModel model)
	{
		dataTreeModel = model;
	}

   /**
    * Checks an element by serializing it and reparsing it with validation, reporting the parser
    * messages in the message bar; it returns true at once when there is no schema or the grammar
    * test fails.
    */
   public boolean validate(Element element)
   {
   		if (element == null) element = dataDOMTree.getRootElement();
		String message = null;
		try
		{
			if (dataDOMTree.getSchema() == null) return true;
			if (!dataDOMTree.idDtdGrammar()) return true;
			String str = dataDOMTree.getXmlText(element, true, true);
			dataDOMTree.parseXmlFragment(str, true);
			message = dataDOMTree.getParseMessages();
		}
		catch (Exception e) {message = e.toString();}

		// A null message means the parse reported nothing.
		if (message == null)
		{
			mainPanel.setMessage("Validation OK : no errors !", false);
			return true;
		}
		else
		{
			mainPanel.setMessage("errors or warnings while parsing xml\n" + message, true);
			return false;
		}
	}

	/**
	 * Moves the popup up by its own height when it would run past the bottom of the tree, unless
	 * it is taller than the tree; for a tree 400 high, a press at y 350 and a menu 120 high, y
	 * becomes 230.
	 */
	protected Point getPopupPosition(MouseEvent evt)
	{
		Point p = evt.getPoint();
		Rectangle r = currentPopupMenu.getBounds();
		int height = getBounds().height;
		if (p.y + r.height > height) p.y -= (r.height < height ? r.height : 0);
		return p;
	}

	/**
	 * Selects and expands every tree path whose content is in the given collection, then keeps
	 * that collection as the saved multi-selection.
	 */
	public void selectElements(Collection selection)
	{
		// Expanding a hit fires treeWillExpand and so setCurrentSelection, which with the saved
		// set in place would call back here for every member.
		userObjectsSelection = new HashSet(); // out of the way while the hits expand
		Collection collection = getDataTreeModel().getTreePathsByContent(selection);
		TreePath[] treePaths = new TreePath[0];
		treePaths = (TreePath[])collection.toArray(treePaths);
		setSelectionPaths(treePaths);
		for(int i =0; i< treePaths.length; i++)
		{
			expandPath(treePaths[i]);
		}
		userObjectsSelection = selection;
	}
	protected Collection getUserObjectsSelection()
	{
		return userObjectsSelection;
	}
	protected void setUserObjectsSelection(Collection userObjectsSelection)
	{
		this.userObjectsSelection = userObjectsSelection;
	}

	/**
	 * Returns the DOM elements of the selected paths, skipping text and comment nodes, or null
	 * when nothing is selected.
	 */
	public Element[] getSelectedElements()
	{
		treePaths = getSelectionPaths();
		List list = new ArrayList();
		{
			if (treePaths != null)
			{
					for(int i = 0; i < treePaths.length; i++)
					{
						Object node = treePaths[i].getLastPathComponent();
						Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
						if (userObject instanceof Element) list.add(userObject);
					}
					Element[] elements = new Element[0];
					return (Element[])list.toArray(elements);
			}
			else return null;
		}
	}

	public DefaultMutableTreeNode getCurrentTreeNode()
	{
		return currentTreeNode;
	}

	/**
	 * Makes the node current and selects and expands it through selectElements, which also makes
	 * its user object the saved selection.
	 */
	public void setCurrentTreeNode(DefaultMutableTreeNode currentTreeNode)
	{
		this.currentTreeNode = currentTreeNode;
		Set set =  new HashSet();
		set.add(currentTreeNode.getUserObject());
		selectElements(set);
	}
	public boolean isAddCommentAllowed()
	{
		return addCommentAllowed;
	}
	public void setAddCommentAllowed(boolean addCommentAllowed)
	{
		this.addCommentAllowed = addCommentAllowed;
	}

	/**
	 * Builds the path from the root down to the given node out of the node's ancestor chain.
	 */
	public TreePath getTreePath(DefaultMutableTreeNode dmtreeNode)
	{
		TreeNode[] treeNodes = dmtreeNode.getPath();
		Object []objs =new Object[treeNodes.length];
		for(int i=0; i< treeNodes.length; i++) objs[i]=treeNodes[i];
		return new TreePath(objs);
	}
	public void addTreeExplorerListener(TreeExplorerListener listener)
	{
		listeners.add(listener);
	}
	public void removeTreeExplorerListener(TreeExplorerListener listener)
	{
		listeners.remove(listener);
	}
	/**
	 * Listeners sit in a HashSet, so each is called once per event and in no fixed order.
	 */
	protected void fireTreeExplorerEvent(TreeExplorerEvent evt)
	{
		Iterator it = listeners.iterator();
		while(it.hasNext()) {((TreeExplorerListener)it.next()).treeExplorerChanged(evt);}
	}
	public boolean isAlwaysAddPCData()
	{
		return alwaysAddPCData;
	}
	public void setAlwaysAddPCData(boolean alwaysAddPCData)
	{
		this.alwaysAddPCData = alwaysAddPCData;
	}
}
