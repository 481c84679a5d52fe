/*
 * Starts the desktop editor on a private copy of the sample files and gives tests helpers to drive
 * it. Each test's setup points user.home at a fresh temporary folder, copies the sample XML, DTD
 * and XSL there, runs the launcher through onEdt, then picks out the frame the launcher opened and
 * its editor panel. The helpers find a DOM node's row in the document tree and expand its parents,
 * then select it, click it with synthetic mouse events, or work its popup menu. Teardown disposes
 * every open window, so no window outlives a test.
 */
package com.zensaza.xmlEditor;

import com.zensaza.server.Launcher;
import com.zensaza.util.SwingTestSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.w3c.dom.Node;

/** Starts the desktop editor the way the launcher does, on a sample copied into a temporary folder. */
public abstract class EditorTestSupport extends SwingTestSupport {
	protected File dir;
	protected File sample;
	protected EditorPanel editor;
	protected Frame frame;

	@Before
	public void startEditor() throws Exception {
		dir = Files.createTempDirectory("myXmlEditor").toFile();
		// Anything the launched editor resolves against the user's home now lands in the temporary
		// folder beside the copied samples.
		System.setProperty("user.home", dir.getPath());
		for (String name : new String[] {"sample.xml", "sample.dtd", "sample.xsl"}) {
			Files.copy(new File("src/main/webapp/WEB-INF/xml", name).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		sample = new File(dir, "sample.xml");
		// The frames that exist before launch are recorded, so the loop below keeps only a frame
		// the launcher created. If several new JFrames appear, the last one listed wins; if none
		// appears, frame stays null.
		List before = new ArrayList();
		Collections.addAll(before, Frame.getFrames());
		onEdt(() -> { Launcher.main(new String[0]); return null; });
		for (Frame each : Frame.getFrames()) {
			if (!before.contains(each) && each instanceof javax.swing.JFrame) frame = each;
		}
		editor = (EditorPanel) find(frame, EditorPanel.class, 0);
	}

	@After
	public void closeEditor() throws Exception {
		// Disposes every window of the JVM, not only the editor's frame, so popups and dialogs
		// also close.
		for (Window window : Window.getWindows()) {
			onEdt(() -> { window.dispose(); return null; });
		}
	}

	protected DocumentExplorer explorer() {
		return (DocumentExplorer) find(editor, DocumentExplorer.class, 0);
	}

	/**
	 * Returns the first menu item under the container whose text equals the given text exactly, or
	 * null when none matches.
	 */
	protected static JMenuItem menuItem(Container container, String text) {
		for (Object item : collect(container, JMenuItem.class, new ArrayList())) {
			if (((JMenuItem) item).getText().equals(text)) return (JMenuItem) item;
		}
		return null;
	}

	protected static List menuTexts(JMenu menu) {
		List texts = new ArrayList();
		// Separators and other non-item components are added as null, so each index in the list
		// matches the component's position in the menu.
		for (Component item : menu.getMenuComponents()) texts.add(item instanceof JMenuItem ? ((JMenuItem) item).getText() : null);
		return texts;
	}

	/** the tree path of a node of the open document, made visible */
	protected TreePath path(Node node) throws Exception {
		return onEdt(() -> {
			DocumentExplorer explorer = explorer();
			TreePath found = findPath(new TreePath(explorer.getModel().getRoot()), node);
			// The path's ancestors are expanded, so the row is shown and getPathBounds can return
			// its bounds in click.
			explorer.makeVisible(found);
			return found;
		});
	}

	/**
	 * Searches depth-first from the given path and returns the first tree node whose user object
	 * is this very DOM node, compared by identity rather than equals. Returns null when no node in
	 * the subtree holds it.
	 */
	private static TreePath findPath(TreePath path, Node node) {
		javax.swing.tree.DefaultMutableTreeNode treeNode = (javax.swing.tree.DefaultMutableTreeNode) path.getLastPathComponent();
		if (treeNode.getUserObject() == node) return path;
		for (int i = 0; i < treeNode.getChildCount(); i++) {
			TreePath found = findPath(path.pathByAddingChild(treeNode.getChildAt(i)), node);
			if (found != null) return found;
		}
		return null;
	}

	/** selects a node of the tree, as the copy, cut, delete and drag actions take the selection */
	protected void select(Node node) throws Exception {
		TreePath path = path(node);
		onEdt(() -> { explorer().setSelectionPath(path); return null; });
	}

	/** clicks a node of the tree: the left button edits it, the right one shows the popup menu */
	protected void click(Node node, boolean rightButton) throws Exception {
		TreePath path = path(node);
		onEdt(() -> {
			DocumentExplorer explorer = explorer();
			Rectangle bounds = explorer.getPathBounds(path);
			int modifiers = rightButton ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
			// The point lies 5 pixels inside the row's top-left corner, so it falls on that row. A
			// right click is sent as a MOUSE_PRESSED with the popup-trigger flag set; a left click
			// is sent as a MOUSE_CLICKED with a click count of 1. Each event goes straight to the
			// tree's listener method, not through the event queue.
			MouseEvent event = new MouseEvent(explorer, rightButton ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_CLICKED,
					0, modifiers, bounds.x + 5, bounds.y + 5, 1, rightButton, rightButton ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
			if (rightButton) explorer.mousePressed(event);
			else explorer.mouseClicked(event);
			return null;
		});
	}

	/** the items of the popup menu's "add..." submenu */
	protected JMenu popupAdd() {
		// Takes the popup's first component to be the submenu.
		return (JMenu) explorer().getCurrentPopupMenu().getComponent(0);
	}

	protected void popupAction(String name) throws Exception {
		onEdt(() -> {
			menuItem(explorer().getCurrentPopupMenu(), name).doClick();
			// Hides the popup after the item runs.
			explorer().getCurrentPopupMenu().setVisible(false);
			return null;
		});
	}

	/** the message's text, without its markup */
	protected String message() throws Exception {
		return editor.messagePane.getDocument().getText(0, editor.messagePane.getDocument().getLength());
	}
}
