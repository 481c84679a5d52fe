/*
 * Exercises the util library: tree editing and serialization in CustomTree, bean editing in
 * AttributesPanel, the table actions of JTablePopupMenu, and choice by keyboard and mouse in
 * ListChooser. It also covers the file and string helpers, FileFilterImpl, and the routing done by
 * Actions and Actions_1. Swing work runs through onEdt, which waits for the call and for the
 * events it posted, so the asserts see their effects. Actions that prompt with an option pane get
 * a helper thread from answerDialog. That thread starts before the action, because the prompt
 * blocks, and is joined afterwards.
 */
package com.zensaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class UtilLibraryTest extends SwingTestSupport {

	@Test
	public void customTreeAddsFindsMovesRemovesAndSerializesNodes() throws Exception {
		CustomTree tree = new CustomTree(null);
		DefaultMutableTreeNode root = tree.getRootNode();
		// Index -1 appends a; index 0 below then puts b in front, giving b then a.
		DefaultMutableTreeNode a = tree.addObject(root, "a", -1, false);
		// The parent is found by its user object, and an index past the end, 5 for a parent with
		// no children, still adds a1.
		tree.addObject("a", "a1", 5);
		tree.addObject(root, "b", 0, false);
		assertEquals(Arrays.asList("b", "a"), tree.getChildrenObjects(root));
		// getNode returns the node instance itself, not an equal copy.
		assertSame(a, tree.getNode("a", null, null));
		assertEquals("a", tree.getParentObject("a1"));
		tree.addObject("a", "a2", -1);
		tree.moveObject("a", "a2", 0); // a parent right under the root
		assertEquals(Arrays.asList("a2", "a1"), tree.getChildrenObjects(a));
		tree.removeFromTree("a2", "a");
		assertEquals(Arrays.asList("a1"), tree.getChildrenObjects(a));
		// A parent object that is in no node gives null instead of a node.
		assertNull(tree.addObject("missing", "x", 0));
		// b moves from index 0 to index 1, behind a.
		tree.moveDownNode(tree.getNode("b", null, null));
		assertEquals(Arrays.asList("a", "b"), tree.getChildrenObjects(root));
		// A null parent stands for the root; here it puts b back at index 0.
		tree.moveObject(null, "b", 0);
		assertEquals(Arrays.asList("b", "a"), tree.getChildrenObjects(root));
		tree.removeFromTree("b", null);
		assertEquals(Arrays.asList("a"), tree.getChildrenObjects(root));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The serialized form, with its children list, goes through Java serialization and back,
		// and deSerializeTree rebuilds nodes with the same user objects.
		new ObjectOutputStream(bytes).writeObject(tree.serializeTree(null, null));
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		DefaultMutableTreeNode copy = tree.deSerializeTree(read);
		assertEquals(root.getUserObject(), copy.getUserObject());
		assertEquals("a", ((DefaultMutableTreeNode) copy.getChildAt(0)).getUserObject());
		assertEquals("a1", ((DefaultMutableTreeNode) copy.getChildAt(0).getChildAt(0)).getUserObject());
		// Nodes in the given set are left out: a1 is excluded, so the rebuilt a has no child.
		DefaultMutableTreeNode pruned = tree.deSerializeTree(tree.serializeTree(null, Collections.singleton(a.getChildAt(0))));
		assertEquals(0, pruned.getChildAt(0).getChildCount());
	}

	/**
	 * Two read-write properties, plus getKind without a setter, which the panel still lists.
	 */
	public static class Bean {
		private String name = "first";
		private int count = 1;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public String getKind() { return "fixed"; }
	}

	@Test
	public void attributesPanelShowsTheGettersAndOkCallsTheSettersWithConvertedValues() throws Exception {
		List calls = new ArrayList();
		AttributesValidator validator = new AttributesValidator() {
			public void doAfterInputValidation() { calls.add("after"); }
			public boolean doBeforeInputValidation() { calls.add("before"); return true; }
			public void doOnAttributesCancel() {}
		};
		Bean bean = new Bean();
		AttributesPanel panel = onEdt(() -> new AttributesPanel(validator));
		JTable table = (JTable) find(panel, JTable.class, 0);
		onEdt(() -> { panel.edit(bean); return null; });
		List labels = new ArrayList();
		// Column 0 holds the property names with a capital first letter; sorting makes the check
		// independent of row order.
		for (int row = 0; row < table.getRowCount(); row++) labels.add(table.getValueAt(row, 0));
		Collections.sort(labels);
		assertEquals(Arrays.asList("Count", "Kind", "Name"), labels);
		int nameRow = -1;
		for (int row = 0; row < table.getRowCount(); row++) { // typed values, not yet given to the bean
			// Writing into the model's row vector changes the cell without an edit, as if typed
			// but not yet committed.
			List line = ((DefaultTableModel) table.getModel()).getDataVector().get(row);
			if (line.get(0).equals("Count")) line.set(1, "42");
			if (line.get(0).equals("Name")) nameRow = row;
		}
		int name = nameRow;
		onEdt(() -> { // still in the cell's editor
			table.editCellAt(name, 1);
			((JTextField) table.getEditorComponent()).setText("second");
			return null;
		});
		// Neither typed value reaches the bean before the button is clicked.
		assertEquals(1, bean.getCount());
		onEdt(() -> {
			((JButton) find(panel, JButton.class, 0)).doClick();
			return null;
		});
		assertEquals(42, bean.getCount());
		assertEquals("second", bean.getName());
		assertEquals(Arrays.asList("before", "after"), calls);
		assertFalse(panel.isVisible());

		JFrame frame = onEdt(() -> { // a value list picked once, then opened again
			JFrame shown = new JFrame();
			shown.add(panel);
			panel.setVisible(true);
			// The value list is keyed by the bean's class name, with the nested-class $ included,
			// and the property name.
			panel.edit(bean, Collections.singletonMap("UtilLibraryTest$Bean.name", Arrays.asList("x", "y")));
			shown.pack();
			shown.setVisible(true);
			return shown;
		});
		List seen = new ArrayList();
		// Two rounds: the first sees the typed "second" and picks y, the second finds y already in
		// the cell.
		for (int i = 0; i < 2; i++) {
			Rectangle cell = table.getCellRect(name, 1, true);
			onEdt(() -> {
				// Queued before the press. The press opens a modal value list whose nested event
				// loop runs this, reading the cell and then picking index 1, which is y.
				SwingUtilities.invokeLater(() -> { // in the modal value list: the field's value, then a pick
					seen.add(table.getValueAt(name, 1));
					for (Window window : Window.getWindows()) {
						if (window.isShowing() && window instanceof JDialog) ((JList) find(window, JList.class, 0)).setSelectedIndex(1);
					}
				});
				table.setRowSelectionInterval(name, name);
				// A press two pixels inside the selected value cell opens the list.
				table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 2, cell.y + 2, 1, false));
				return null;
			});
		}
		assertEquals(Arrays.asList("second", "y"), seen);
		// The pick reaches the bean with no further button click.
		assertEquals("y", bean.getName());
		onEdt(() -> { frame.dispose(); return null; });
	}

	/**
	 * A model with two columns named x and y.
	 */
	private static DefaultTableModel table(Object[][] rows) {
		return new DefaultTableModel(rows, new Object[] {"x", "y"});
	}

	/**
	 * Reads the system clipboard as plain text, where the popup's copies land.
	 */
	private static String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	@Test
	public void tablePopupMenuCopiesPastesClearsAndReshapesTheTable() throws Exception {
		JTable jTable = new JTable(table(new Object[][] {{"a", "b"}, {"c", null}}));
		JTablePopupMenu menu = new JTablePopupMenu(jTable, true);
		DefaultTableModel model = (DefaultTableModel) jTable.getModel();
		// Each cell is followed by a tab and each row by a newline, with null written as an empty
		// cell.
		onEdt(() -> menu.executeAction("copy all", null));
		assertEquals("a\tb\t\nc\t\t\n", clipboard());
		// Pasting that text back leaves the column count at two.
		onEdt(() -> menu.executeAction("paste", null));
		assertEquals(2, model.getColumnCount());
		jTable.setRowSelectionInterval(1, 1);
		jTable.setColumnSelectionInterval(0, 0);
		// Only row 1, column 0 is selected, so one cell is copied.
		onEdt(() -> menu.executeAction("copy selection", null));
		assertEquals("c\t\n", clipboard());

		// A single quote is doubled when pasted, "it's" becoming "it''s", and after this paste the
		// table is three rows long.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("it's\t2\n3\t4\n"), null);
		onEdt(() -> menu.executeAction("paste", null));
		assertEquals("it''s", model.getValueAt(0, 0));
		assertEquals("4", model.getValueAt(1, 1));
		assertEquals(3, model.getRowCount());
		// Text without a final newline still fills its last cell.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("last\tcell"), null);
		onEdt(() -> menu.executeAction("paste", null));
		assertEquals("cell", model.getValueAt(0, 1));

		// The selection is still row 1, column 0, so only that cell turns null.
		onEdt(() -> menu.executeAction("clear selection", null));
		assertNull(model.getValueAt(1, 0));
		assertEquals("4", model.getValueAt(1, 1));
		// Removes the selected row 1, going from three rows to two.
		onEdt(() -> menu.executeAction("remove rows", null));
		assertEquals(2, model.getRowCount());
		jTable.setRowSelectionInterval(0, 0);
		// An empty row goes in at the selected row 0.
		onEdt(() -> menu.executeAction("insert rows", null));
		assertEquals(3, model.getRowCount());
		assertNull(model.getValueAt(0, 0));
		jTable.setColumnSelectionInterval(1, 1);
		// Removes the selected column 1, leaving one column.
		onEdt(() -> menu.executeAction("remove columns", null));
		assertEquals(1, model.getColumnCount());
		// Keeps the shape and nulls every cell; add row then appends a fourth row.
		onEdt(() -> menu.executeAction("clear all", null));
		assertNull(model.getValueAt(1, 0));
		onEdt(() -> menu.executeAction("add row", null));
		assertEquals(4, model.getRowCount());
	}

	@Test
	public void tablePopupMenuInsertsIdsSetsAColumnAndTruncatesItsStrings() throws Exception {
		JTable jTable = new JTable(table(new Object[][] {{"h", "a header"}, {"a", "a long text"}, {"b", "short"}}));
		JTablePopupMenu menu = new JTablePopupMenu(jTable, false);
		DefaultTableModel model = (DefaultTableModel) jTable.getModel();
		// The helper thread looks for the option pane up to 200 times, 50 ms apart, then types 10
		// and presses OK; join waits for it to end.
		Thread answer = answerDialog("10", JOptionPane.OK_OPTION);
		onEdt(() -> menu.executeAction("insertIds", null));
		answer.join();
		// The new column comes first. Its numbers start at the typed value and count up by one per
		// row, the first row included.
		assertEquals(Arrays.asList("new ID's", "x", "y"), Arrays.asList(model.getColumnName(0), model.getColumnName(1), model.getColumnName(2)));
		assertEquals(Arrays.asList("10", "11", "12"), Arrays.asList(model.getValueAt(0, 0), model.getValueAt(1, 0), model.getValueAt(2, 0)));

		jTable.setColumnSelectionInterval(2, 2);
		answer = answerDialog("6", JOptionPane.OK_OPTION);
		// With 6, a longer string keeps 3 characters plus three dots, so "a long text" becomes "a
		// l..." and "a header" becomes "a h...", while "short", at 5 characters, stays.
		onEdt(() -> menu.executeAction("truncate String", null));
		answer.join();
		assertEquals("a l...", model.getValueAt(1, 2));
		assertEquals("short", model.getValueAt(2, 2));
		assertEquals("a h...", model.getValueAt(0, 2));
		answer = answerDialog("2", JOptionPane.OK_OPTION);
		// With 2 there is no room for the dots, so "short" is cut to "sh".
		onEdt(() -> menu.executeAction("truncate String", null));
		answer.join();
		assertEquals("sh", model.getValueAt(2, 2));

		jTable.setColumnSelectionInterval(1, 1);
		answer = answerDialog("z", JOptionPane.OK_OPTION);
		// The typed value goes into every row of the selected column 1.
		onEdt(() -> menu.executeAction("setColValue", null));
		answer.join();
		assertEquals(Arrays.asList("z", "z", "z"), Arrays.asList(model.getValueAt(0, 1), model.getValueAt(1, 1), model.getValueAt(2, 1)));

		jTable.moveColumn(2, 0); // the columns dragged into another order
		jTable.setRowSelectionInterval(2, 2);
		// After the move, view column 0 is model column 2, and copy selection follows the view,
		// giving "sh".
		jTable.setColumnSelectionInterval(0, 0);
		onEdt(() -> menu.executeAction("copy selection", null));
		assertEquals("sh\t\n", clipboard());
		jTable.setColumnSelectionInterval(1, 2);
		// Selected view columns 1 and 2 are model columns 0 and 1. Two new columns go in after
		// "new ID's", which pushes "x" from model index 1 to 3.
		onEdt(() -> menu.executeAction("insert columns", null));
		assertEquals(Arrays.asList("new ID's", "x"), Arrays.asList(model.getColumnName(0), model.getColumnName(3)));
	}

	@Test
	public void listChooserSelectsByTypingAndReturnsOnEnterOrDoubleClick() throws Exception {
		ListChooser chooser = onEdt(() -> new ListChooser());
		List data = Arrays.asList("apple", "banana", "blueberry", "cherry");
		// choose blocks until a value is chosen or the window closes, so it runs on another thread
		// while the test polls until the chooser shows.
		CompletableFuture chosen = CompletableFuture.supplyAsync(() -> chooser.choose(data, "fruit", new Point(0, 0)));
		while (!chooser.isShowing()) Thread.sleep(20);
		onEdt(() -> {
			// Typing b then l selects blueberry rather than banana.
			chooser.keyPressed(new KeyEvent(chooser.jListvalues, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b'));
			chooser.keyPressed(new KeyEvent(chooser.jListvalues, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_L, 'l'));
			assertEquals("blueberry", chooser.jListvalues.getSelectedValue());
			// Enter makes choose return the selected value.
			chooser.keyPressed(new KeyEvent(chooser.jListvalues, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			return null;
		});
		assertEquals("blueberry", chosen.get());

		chosen = CompletableFuture.supplyAsync(() -> chooser.choose(data, "fruit", new Point(0, 0)));
		while (!chooser.isShowing()) Thread.sleep(20);
		Thread.sleep(1100); // a new search
		onEdt(() -> {
			chooser.keyPressed(new KeyEvent(chooser.jListvalues, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'c'));
			assertEquals("cherry", chooser.jListvalues.getSelectedValue());
			Point cherry = chooser.jListvalues.indexToLocation(3);
			// A double click, click count 2, on cherry's cell returns it.
			chooser.mouseClicked(new MouseEvent(chooser.jListvalues, MouseEvent.MOUSE_CLICKED, 0, 0, cherry.x + 2, cherry.y + 2, 2, false));
			return null;
		});
		assertEquals("cherry", chosen.get());

		chosen = CompletableFuture.supplyAsync(() -> chooser.choose(data, "fruit", new Point(0, 0)));
		while (!chooser.isShowing()) Thread.sleep(20);
		// Closing the window makes choose return null.
		onEdt(() -> { chooser.dispatchEvent(new WindowEvent(chooser, WindowEvent.WINDOW_CLOSING)); return null; });
		assertNull(chosen.get());
	}

	@Test
	public void textFilesAreReadAndWrittenAndSuffixesFiltered() throws Exception {
		File file = File.createTempFile("text", ".txt");
		// Lines written with \r\n come back with \n, and the last line gets a newline too.
		TextFileUtil.writeFile(file, "one\r\ntwo");
		assertEquals("one\ntwo\n", TextFileUtil.getFileText(file));
		// The search ignores case, so both A and a become x.
		assertEquals("x-b-x", Util.replace("A-b-a", "a", "x"));
		// Replaced text is not searched again, so growing a into aa ends with four a's instead of
		// looping.
		assertEquals("aaaa", Util.replace("aa", "a", "aa"));
		// getJavaVersion matches the feature number of the running Java.
		assertEquals(Runtime.version().feature(), (int) Util.getJavaVersion());

		FileFilterImpl filter = new FileFilterImpl(".dtd,.xsd");
		// Suffix matching ignores case, while a name without a dot is rejected.
		assertTrue(filter.accept(new File("grammar.XSD")));
		assertFalse(filter.accept(new File("document.xml")));
		assertFalse(filter.accept(new File("README")));
		// A directory is accepted, so it can still be browsed in a chooser.
		assertTrue(filter.accept(file.getParentFile()));
		// "all files" accepts every name, and the description is the suffix string as given.
		assertTrue(new FileFilterImpl("all files").accept(new File("document.xml")));
		assertEquals(".dtd,.xsd", filter.getDescription());
	}

	@Test
	public void actionsRouteMenusButtonsCombosAndToolbarsToTheManager() throws Exception {
		List done = new ArrayList();
		ActionManager manager = new ActionManager() {
			public boolean executeAction(String actionName, ActionEvent e) { done.add(actionName); return true; }
			public void actionsEnable() {}
		};
		Actions actions = new Actions(manager);
		JMenu menu = new JMenu();
		JPopupMenu popup = new JPopupMenu();
		JButton button = new JButton();
		JComboBox combo = new JComboBox(new Object[] {"one", "two"});
		JToolBar toolBar = new JToolBar();
		actions.registerAction(menu, "open");
		actions.registerAction(popup, "copy");
		actions.registerAction(button, "ok");
		actions.registerAction(combo, "choose");
		// "open" is registered twice, on the menu and on the toolbar.
		actions.registerAction(toolBar, "open");
		onEdt(() -> {
			menu.getItem(0).doClick();
			((javax.swing.JMenuItem) popup.getComponent(0)).doClick();
			button.doClick();
			combo.setSelectedIndex(1);
			((JButton) toolBar.getComponent(0)).doClick();
			return null;
		});
		assertEquals(Arrays.asList("open", "copy", "ok", "choose", "open"), done);
		// Disabling by name reaches every component registered under it, both the menu item and
		// the toolbar button.
		actions.setEnabled("open", false);
		assertFalse(menu.getItem(0).isEnabled());
		assertFalse(toolBar.getComponent(0).isEnabled());
		actions.setEnabledAll(true);
		assertTrue(menu.getItem(0).isEnabled());

		done.clear();
		Actions_1 actions1 = new Actions_1(manager);
		JMenu menu1 = new JMenu();
		JButton button1 = new JButton();
		// Actions_1 also takes a key and modifiers, here Ctrl+S, and routes clicks to the same
		// manager.
		actions1.registerAction(menu1, "save", null, KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_DOWN_MASK);
		actions1.registerAction(button1, "cancel");
		onEdt(() -> {
			menu1.getItem(0).doClick();
			button1.doClick();
			return null;
		});
		assertEquals(Arrays.asList("save", "cancel"), done);
		actions1.setEnabled("save", false);
		assertFalse(menu1.getItem(0).isEnabled());
	}
}
