/*
 * Drives the desktop editor end to end on the Swing event thread, using the fixture's editor,
 * frame, working folder and sample document. The tests cover opening, creating, editing, moving,
 * copying, deleting, dragging, viewing, validating, saving, searching, transforming and
 * preferences. Each check runs editor or explorer actions on the EDT, then reads back the DOM, tab
 * titles, menus, messages or configuration file. The sample's DTD decides which children the add
 * menu offers and where paste, move and drop may place nodes. Modal dialogs are answered from
 * helper threads or from invokeLater tasks queued before the call that shows them.
 */
package com.zensaza.xmlEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zensaza.xml.CustomDOMTree;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreePath;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DesktopEditorTest extends EditorTestSupport {

	/**
	 * Opening runs on the EDT, and the explorer's data tree is read back afterwards, so callers
	 * get the tree the editor ended up holding.
	 */
	private CustomDOMTree open(File file) throws Exception {
		onEdt(() -> { editor.open(file); return null; });
		return explorer().getDataDOMTree();
	}

	private Element element(String tag, int index) {
		// The index counts matches of the tag in document order across the whole document, so
		// indexes shift after nodes are added, cut or pasted.
		return (Element) explorer().getDataDOMTree().getDocument().getElementsByTagName(tag).item(index);
	}

	private List tags(Element parent) {
		List tags = new ArrayList();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Non-element children appear as their DOM node names, such as #comment or #text, so
			// tests can see comments and text among the tags.
			tags.add(child instanceof Element ? ((Element) child).getTagName() : child.getNodeName());
		}
		return tags;
	}

	private List attributeEditors() {
		// Gathers the attribute panel's AttributeEditor components; the tests read them by
		// position in this list.
		return collect(editor.getAttributesPanel(), XMLAttributesPanel.AttributeEditor.class, new ArrayList());
	}

	@Test
	public void startShowsTheTreeTheTabsTheMessagesAndTheMenus() throws Exception {
		assertTrue(frame.isShowing());
		assertTrue(explorer().isShowing());
		assertEquals(Arrays.asList("attributes", "xml"), Arrays.asList(editor.tabbedPaneRight.getTitleAt(0), editor.tabbedPaneRight.getTitleAt(1)));
		assertSame(editor.getAttributesPanel(), editor.tabbedPaneRight.getComponentAt(0));
		assertTrue(editor.messagePane.isShowing());
		JMenuBar menuBar = ((JApplet) find(frame, JApplet.class, 0)).getJMenuBar();
		assertEquals(Arrays.asList("new", "new from DTD or schema", "open", "recent files", "save", "save as", null, "preferences"),
				menuTexts(menuBar.getMenu(0)));
		assertEquals(Arrays.asList("find", "validate", "transform"), menuTexts(menuBar.getMenu(1)));
		// Starting the editor alone is expected to write the configuration file into the working
		// folder.
		assertTrue(new File(dir, "myXmlEditorConf.xml").isFile());
	}

	@Test
	public void openShowsTheTreeWithItsDtdAndRecordsARecentFile() throws Exception {
		CustomDOMTree tree = open(sample);
		assertEquals("library", editor.tabbedPaneLeft.getTitleAt(0));
		// The sample's DOCTYPE is expected to give the tree a DTD grammar; the root shows two
		// children, the two books.
		assertTrue(tree.idDtdGrammar());
		assertEquals(2, explorer().getDataTreeModel().getChildCount(explorer().getModel().getRoot()));
		String conf = new String(Files.readAllBytes(new File(dir, "myXmlEditorConf.xml").toPath()));
		// Opening records the file's absolute path as a recent-file entry in the configuration.
		assertTrue(conf, conf.contains("absolute_path=\"" + sample.getAbsolutePath() + "\" type=\"recent-file\""));
	}

	@Test
	public void aFileThatDoesNotParseIsReportedAndNotRecorded() throws Exception {
		File broken = new File(dir, "broken.xml");
		Files.write(broken.toPath(), "<library><book></library>".getBytes());
		open(broken);
		// The parser's own message is shown, and the recent files menu stays empty because a
		// failed open is not recorded.
		assertTrue(message(), message().contains("The element type \"book\" must be terminated by the matching end-tag \"</book>\""));
		assertTrue(editor.messagePane.getText().contains("red"));
		JMenu recentFiles = (JMenu) menuItem(((JApplet) find(frame, JApplet.class, 0)).getJMenuBar(), "recent files");
		assertEquals(0, recentFiles.getItemCount());
	}

	@Test
	public void recentFilesReopenNewestFirstAndAreKeptToTheMaximum() throws Exception {
		List files = new ArrayList();
		// Opens max + 1 files so the oldest has to drop out; each path goes to the front of the
		// list to mirror newest-first order.
		for (int i = 0; i < editor.getMaxRecentFiles() + 1; i++) {
			File file = new File(dir, "doc" + i + ".xml");
			Files.write(file.toPath(), ("<doc" + i + "/>").getBytes());
			open(file);
			files.add(0, file.getAbsolutePath());
		}
		// Reopening doc3 moves it to the front instead of adding a second entry.
		open(new File(dir, "doc3.xml"));
		files.remove(new File(dir, "doc3.xml").getAbsolutePath());
		files.add(0, new File(dir, "doc3.xml").getAbsolutePath());
		JMenu recentFiles = (JMenu) menuItem(((JApplet) find(frame, JApplet.class, 0)).getJMenuBar(), "recent files");
		assertEquals(files.subList(0, editor.getMaxRecentFiles()), menuTexts(recentFiles));
		// With doc3 first and the rest newest first, index 4 is doc(max - 3), so the expected doc7
		// matches a maximum of ten; clicking that entry reopens the file.
		onEdt(() -> { recentFiles.getItem(4).doClick(); return null; });
		assertEquals("doc7", editor.tabbedPaneLeft.getTitleAt(0));
	}

	@Test
	public void newDocumentByRootNameOrFromADtdWithTheRootPickedFromItsTypes() throws Exception {
		// A root name alone creates an empty document whose root element and tab both carry that
		// name.
		onEdt(() -> { explorer().setNewTree("catalog"); return null; });
		assertEquals("catalog", editor.tabbedPaneLeft.getTitleAt(0));
		assertEquals("catalog", explorer().getDataDOMTree().getRootElement().getTagName());
		onEdt(() -> {
			// The root type is set before the DTD URL is given, so the new document's root is
			// book.
			explorer().setRootType("book");
			explorer().setNewTree(new File(dir, "sample.dtd").toURI().toURL());
			return null;
		});
		CustomDOMTree tree = explorer().getDataDOMTree();
		assertEquals("book", tree.getRootElement().getTagName());
		assertEquals("book", editor.tabbedPaneLeft.getTitleAt(0));
		// A fresh book has no children, so the only allowed child is the title that must come
		// first.
		assertEquals(Arrays.asList("title"), tree.getSchema().getAlllowedChildElementTypes(tree.getRootElement(), tree));
	}

	@Test
	public void editTheAttributesOfAnElementAndTheTextOfANode() throws Exception {
		open(sample);
		Element book = element("book", 0);
		// Selecting book fills the attribute panel with one editor per declared attribute.
		click(book, false);
		List editors = attributeEditors();
		assertEquals(2, editors.size());
		XMLAttributesPanel.AttributeEditor isbn = (XMLAttributesPanel.AttributeEditor) editors.get(0);
		XMLAttributesPanel.AttributeEditor format = (XMLAttributesPanel.AttributeEditor) editors.get(1);
		assertEquals("isbn", isbn.getFieldName());
		assertTrue(isbn.isRequired());
		assertFalse(format.isRequired());
		// format is an enumerated attribute, so it gets a combo box of three values, the third
		// being hardcover.
		assertEquals(3, format.comboBox.getItemCount());
		assertEquals("hardcover", format.comboBox.getItemAt(2));
		assertEquals("paperback", format.getValue());
		onEdt(() -> {
			// An empty required value fails validation, and the message names the attribute.
			isbn.textField.setText("");
			assertFalse(editor.getAttributesPanel().validateInput());
			return null;
		});
		assertTrue(message(), message().contains("attribute isbn is required"));
		onEdt(() -> {
			isbn.textField.setText("42");
			// Once validation passes, both values are written back to the element.
			format.comboBox.setSelectedItem("hardcover");
			assertTrue(editor.getAttributesPanel().validateInput());
			return null;
		});
		assertEquals("42", book.getAttribute("isbn"));
		assertEquals("hardcover", book.getAttribute("format"));
		// The text editor dialog sits in a private field, so it is reached by reflection in order
		// to drive its modal dialog.
		java.lang.reflect.Field textEditorField = XMLAttributesPanel.class.getDeclaredField("textFieldEditor");
		textEditorField.setAccessible(true);
		XMLAttributesPanel.TextFieldEditor textEditor = (XMLAttributesPanel.TextFieldEditor) textEditorField.get(editor.getAttributesPanel());
		onEdt(() -> {
			// Queued before the button click so that it runs inside the modal dialog's event loop;
			// typing 43 and then pressing Cancel must leave the value at 42.
			SwingUtilities.invokeLater(() -> { // in the modal text dialog: a new value, then cancel
				textEditor.textArea.setText("43");
				for (Object button : collect(textEditor.getContentPane(), JButton.class, new ArrayList())) {
					if ("Cancel".equals(((JButton) button).getText())) ((JButton) button).doClick();
				}
			});
			((JButton) find(isbn, JButton.class, 0)).doClick();
			return null;
		});
		assertEquals("42", isbn.getValue());

		// An element unknown to the schema gets a plain text field, even for an attribute named
		// like an enumerated one, so comboBox is null.
		Element free = book.getOwnerDocument().createElement("free"); // no schema definitions
		free.setAttribute("format", "any");
		onEdt(() -> { editor.getAttributesPanel().editElement(free, explorer().getDataDOMTree().getSchema()); return null; });
		assertEquals(null, ((XMLAttributesPanel.AttributeEditor) attributeEditors().get(0)).comboBox);

		Element title = element("title", 0);
		// Clicking a text node shows its value in the content area.
		click(title.getFirstChild(), false);
		assertEquals("The C Programming Language", editor.getAttributesPanel().getjTextAreaContent().getText());
		onEdt(() -> {
			editor.getAttributesPanel().getjTextAreaContent().setText("The C Book");
			return editor.getAttributesPanel().validateInput();
		});
		assertEquals("The C Book", title.getTextContent());
		onEdt(() -> {
			// Selecting characters 4 to 5, the C in "The C Book", and applying the colour action
			// wraps just that span in a font tag.
			editor.getAttributesPanel().getjTextAreaContent().select(4, 5);
			editor.getAttributesPanel().executeAction("color red", null);
			assertEquals("The <font color=red>C</font> Book", editor.getAttributesPanel().getjTextAreaContent().getText());
			// An empty text area empties the title instead of keeping the old text.
			editor.getAttributesPanel().getjTextAreaContent().setText("");
			return editor.getAttributesPanel().validateInput();
		});
		assertEquals("", title.getTextContent());
	}

	@Test
	public void theAddMenuOffersTheSchemasAllowedChildrenAndAddsOne() throws Exception {
		open(sample);
		Element book = element("book", 0);
		click(book, true);
		// Besides COMMENT, only the children the schema still allows after a title and two authors
		// are offered; once note is added, it is no longer offered.
		assertEquals(Arrays.asList("COMMENT", "author", "note"), menuTexts(popupAdd()));
		popupAction("note");
		assertEquals(Arrays.asList("title", "author", "author", "note"), tags(book));
		click(book, true);
		assertEquals(Arrays.asList("COMMENT", "author"), menuTexts(popupAdd()));
		popupAction("COMMENT");
		// The comment lands after the title, the two authors and note, at index 4.
		assertEquals("#comment", tags(book).get(4));

		click(element("title", 1), true);
		// For the second book's title, only text of type xsd:string can be added besides a
		// comment.
		assertEquals(Arrays.asList("COMMENT", "xsd:string"), menuTexts(popupAdd()));
	}

	@Test
	public void withoutGrammarTheAddMenuOffersANewElementAndPcdataWhoseMarkupIsEscapedForEditing() throws Exception {
		File free = new File(dir, "free.xml");
		Files.write(free.toPath(), "<notes><note/></notes>".getBytes());
		open(free);
		Element note = element("note", 0);
		click(note, true);
		// With no grammar, any element may be created by name, and PCDATA is offered for text.
		assertEquals(Arrays.asList("PCDATA", "new Element..."), menuTexts(popupAdd()));
		popupAction("PCDATA");
		Node cdata = note.getFirstChild();
		// The PCDATA choice creates a CDATA section, not a plain text node.
		assertEquals(Node.CDATA_SECTION_NODE, cdata.getNodeType());
		onEdt(() -> {
			editor.getAttributesPanel().getjTextAreaContent().setText("a &lt;b&gt; &amp; c");
			// With validateInput(true), the entities typed in the text area reach the node
			// unescaped, so "&lt;b&gt; &amp;" becomes "<b> &"; showing the node again escapes
			// them.
			return editor.getAttributesPanel().validateInput(true);
		});
		assertEquals("a <b> & c", cdata.getNodeValue());
		click(cdata, false);
		assertEquals("a &lt;b&gt; &amp; c", editor.getAttributesPanel().getjTextAreaContent().getText());
	}

	@Test
	public void pastTwentyChoicesTheAddMenuOpensTheListChooser() throws Exception {
		StringBuilder names = new StringBuilder("a0");
		// Twenty-one names, a0 to a20, exceed twenty choices, so the menu collapses into a single
		// "..." entry.
		for (int i = 1; i <= 20; i++) names.append("|a").append(i);
		Files.write(new File(dir, "many.dtd").toPath(), ("<!ELEMENT r (" + names + ")*>\n<!ELEMENT a0 EMPTY>").getBytes());
		File many = new File(dir, "many.xml");
		// The DTD is referenced relatively, so it must sit in the same folder as many.xml.
		Files.write(many.toPath(), "<!DOCTYPE r SYSTEM \"many.dtd\"><r><a0/></r>".getBytes());
		open(many);
		click(element("r", 0), true);
		assertEquals(Arrays.asList("..."), menuTexts(popupAdd()));
	}

	@Test
	public void moveUpAndDownFollowTheSchema() throws Exception {
		open(sample);
		Element book = element("book", 0);
		Element first = element("author", 0);
		click(first, false);
		// Moving the first author down passes the second author and makes it the last child;
		// moving it up puts it back at index 1.
		onEdt(() -> explorer().executeAction("move down", null));
		assertSame(first, book.getLastChild());
		onEdt(() -> explorer().executeAction("move up", null));
		assertSame(first, book.getChildNodes().item(1));
		click(element("title", 0), false);
		// Title must come first, so this move is refused, the order stays the same and a message
		// explains it.
		onEdt(() -> explorer().executeAction("move down", null));
		assertEquals(Arrays.asList("title", "author", "author"), tags(book));
		assertTrue(message(), message().contains("cannot paste to this position"));
	}

	@Test
	public void copyCutAndPasteFollowTheSchema() throws Exception {
		open(sample);
		Element book = element("book", 0);
		Element otherBook = element("book", 1);
		select(element("author", 0));
		// Copy leaves the source book with its three children; paste on the other book appends the
		// copy after its existing author.
		onEdt(() -> explorer().executeAction("copy", null));
		click(otherBook, false);
		onEdt(() -> explorer().executeAction("paste", null));
		assertEquals(Arrays.asList("title", "author", "author"), tags(otherBook));
		assertEquals("Brian W. Kernighan", otherBook.getLastChild().getTextContent());
		assertEquals(3, tags(book).size());

		// After that paste, author index 1 is the first book's second author in document order.
		select(element("author", 1));
		onEdt(() -> explorer().executeAction("cut", null));
		click(otherBook, false);
		onEdt(() -> explorer().executeAction("paste", null));
		assertEquals(Arrays.asList("title", "author"), tags(book));
		assertEquals(4, tags(otherBook).size());

		select(element("title", 0));
		onEdt(() -> explorer().executeAction("copy", null));
		click(otherBook, false);
		// Pasting a second title into a book brings up a dialog; answering No keeps the book
		// unchanged, and the refused position is reported.
		Thread answer = answerDialog(null, JOptionPane.NO_OPTION);
		onEdt(() -> explorer().executeAction("paste", null));
		answer.join();
		assertEquals(4, tags(otherBook).size());
		assertTrue(message(), message().contains("cannot paste to this position"));

		Element library = element("library", 0);
		select(otherBook);
		onEdt(() -> explorer().executeAction("copy", null));
		click(library, false); // the root: its parent is the document
		// Pasting a book onto library adds it as library's third child.
		onEdt(() -> explorer().executeAction("paste", null));
		assertEquals(3, tags(library).size());

		Element title = element("title", 1);
		// Cutting the first title's text node leaves that title empty.
		select(element("title", 0).getFirstChild());
		onEdt(() -> explorer().executeAction("cut", null));
		click(title, false);
		onEdt(() -> explorer().executeAction("paste", null)); // text goes beside the element clicked
		assertEquals("The C Programming Language", title.getNextSibling().getNodeValue());
		assertEquals("", element("title", 0).getTextContent());
	}

	@Test
	public void aRequiredOnlyChildCannotBeDeletedOthersCan() throws Exception {
		open(sample);
		click(element("title", 0), true);
		// A book's only title is required, so its delete entry is disabled, while the entry is
		// enabled for an author.
		assertFalse(menuItem(explorer().getCurrentPopupMenu(), "delete").isEnabled());
		// The popup is closed before the next one is opened.
		onEdt(() -> { explorer().getCurrentPopupMenu().setVisible(false); return null; });
		Element author = element("author", 0);
		click(author, true);
		assertTrue(menuItem(explorer().getCurrentPopupMenu(), "delete").isEnabled());
		select(element("title", 0)); // the required title selected, not the clicked author
		// Delete works on the selection, here the required title rather than the clicked author;
		// the first dialog is answered Yes and, after a pause for the second dialog to open, No,
		// so nothing is removed.
		Thread answers = new Thread(() -> {
			try {
				answerDialog(null, JOptionPane.YES_OPTION).join();
				Thread.sleep(500);
				answerDialog(null, JOptionPane.NO_OPTION).join(); // continue anyway? no
			} catch (InterruptedException e) {
			}
		});
		answers.start();
		onEdt(() -> explorer().executeAction("delete", null));
		answers.join();
		assertEquals(Arrays.asList("title", "author", "author"), tags(element("book", 0)));
		select(author);
		// With the author selected, confirming Yes removes it through the popup's delete.
		Thread answer = answerDialog(null, JOptionPane.YES_OPTION);
		popupAction("delete");
		answer.join();
		assertEquals(Arrays.asList("title", "author"), tags(element("book", 0)));
	}

	@Test
	public void dragAndDropMovesAnElementWhereTheSchemaAllowsIt() throws Exception {
		open(sample);
		Element otherBook = element("book", 1);
		select(element("author", 0));
		onEdt(() -> explorer().executeAction("cut", null));
		// The cut puts the node on the editor's local clipboard, and that Transferable is handed
		// to a synthetic drop event.
		Transferable dragged = EditorPanel.localClipboard.getContents(null);
		Rectangle target = explorer().getPathBounds(path(otherBook));
		onEdt(() -> {
			// The drop point is 5 pixels inside the other book's row; getTransferable is
			// overridden, so no real drag gesture is needed.
			explorer().drop(new DropTargetDropEvent(explorer().getDropTarget().getDropTargetContext(), new Point(target.x + 5, target.y + 5),
					DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
				public Transferable getTransferable() {
					return dragged;
				}
			});
			return null;
		});
		// The author has left the first book and become the other book's last child.
		assertEquals(Arrays.asList("title", "author"), tags(element("book", 0)));
		assertEquals(Arrays.asList("title", "author", "author"), tags(otherBook));
	}

	@Test
	public void viewXmlShowsTheNodeColouredAndRecoloursAfterADeletion() throws Exception {
		open(sample);
		click(element("library", 0), false);
		onEdt(() -> explorer().executeAction("view xml", null));
		// indexOf finds the first start tag written exactly this way, and its offset anchors the
		// colour checks.
		String text = editor.xMLStyledDocument.getText(0, editor.xMLStyledDocument.getLength());
		int book = text.indexOf("<book format=\"hardcover\" isbn=\"0-201-63361-2\">");
		assertTrue(text, book > 0);
		assertSame(editor.jScrollPaneText, editor.tabbedPaneRight.getSelectedComponent());
		assertEquals("library", editor.tabbedPaneRight.getTitleAt(1));
		Color tagColor = Color.decode("#990099");
		// From the start of that tag, +2 falls in the tag name book, +7 in the attribute name
		// format and +15 inside the value hardcover, each with its own colour.
		assertEquals(tagColor, StyleConstants.getForeground(editor.xMLStyledDocument.getCharacterElement(book + 2).getAttributes()));
		assertEquals(Color.decode("#006666"), StyleConstants.getForeground(editor.xMLStyledDocument.getCharacterElement(book + 7).getAttributes()));
		assertEquals(Color.decode("#0000cc"), StyleConstants.getForeground(editor.xMLStyledDocument.getCharacterElement(book + 15).getAttributes()));
		onEdt(() -> {
			// Resetting every character to the default style and then deleting one character near
			// the end must make the document recolour, so the tag colour is back at book + 2.
			editor.xMLStyledDocument.setCharAttribute(0, editor.xMLStyledDocument.getLength(), "default", true);
			editor.xMLStyledDocument.remove(text.length() - 2, 1);
			return null;
		});
		assertEquals(tagColor, StyleConstants.getForeground(editor.xMLStyledDocument.getCharacterElement(book + 2).getAttributes()));
		// Inserting <x/><y z="1"> at that offset puts z, an attribute name, at book + 7 and the
		// closing > of y, part of a tag, at book + 12.
		onEdt(() -> { editor.xMLStyledDocument.insertString(book, "<x/><y z=\"1\">"); return null; });
		assertEquals(Color.decode("#006666"), StyleConstants.getForeground(editor.xMLStyledDocument.getCharacterElement(book + 7).getAttributes()));
		assertEquals(tagColor, StyleConstants.getForeground(editor.xMLStyledDocument.getCharacterElement(book + 12).getAttributes()));
	}

	@Test
	public void validateReportsTheDtdErrors() throws Exception {
		open(sample);
		// The unchanged sample validates; removing the required isbn from the live DOM makes the
		// next validation report it.
		onEdt(() -> editor.executeAction("validate", null));
		assertTrue(message(), message().contains("Validation OK"));
		element("book", 0).removeAttribute("isbn");
		onEdt(() -> editor.executeAction("validate", null));
		assertTrue(message(), message().contains("errors or warnings while parsing xml"));
		assertTrue(message(), message().contains("isbn"));
	}

	@Test
	public void saveWritesTheFileAndSaveAsMovesTheDocument() throws Exception {
		open(sample);
		element("title", 0).setTextContent("Saved title");
		onEdt(() -> editor.executeAction("save", null));
		// Saving keeps the DOCTYPE's relative SYSTEM reference to sample.dtd.
		String saved = new String(Files.readAllBytes(sample.toPath()));
		assertTrue(saved, saved.contains("<title>Saved title</title>"));
		assertTrue(saved, saved.contains("SYSTEM \"sample.dtd\""));

		File copy = new File(dir, "copy.xml");
		// After save as, later saves go to the copy, and the original keeps the content it was
		// last saved with.
		onEdt(() -> { editor.saveAs(copy); return null; });
		element("title", 0).setTextContent("Copy title");
		onEdt(() -> editor.executeAction("save", null));
		assertTrue(new String(Files.readAllBytes(copy.toPath())).contains("<title>Copy title</title>"));
		assertTrue(new String(Files.readAllBytes(sample.toPath())).contains("<title>Saved title</title>"));
		// The copy sits next to sample.dtd, so its relative DOCTYPE still yields a DTD grammar
		// when reopened.
		assertTrue(new CustomDOMTree(copy).idDtdGrammar());
	}

	@Test
	public void findSelectsTheElementsByTagAttributeValueAndDepth() throws Exception {
		open(sample);
		// Empty attribute, value and depth fields match every author; the hits become the
		// explorer's selection, and the count is reported.
		assertEquals(3, find("author", "", "", "").size());
		assertTrue(message(), message().contains("3 element(s) found"));
		assertEquals(3, explorer().getSelectedElements().length);
		List hardcovers = find("book", "format", "hardcover", "");
		assertEquals(Arrays.asList(element("book", 1)), hardcovers);
		assertEquals(Arrays.asList(element("book", 1)), Arrays.asList(explorer().getSelectedElements()));
		// A depth of 1 matches no author, and pressing cancel leaves nothing selected.
		assertEquals(0, find("author", "", "", "1").size());
		assertEquals(0, find("author", "", "", "", "cancel").size());
		// Reopening resets the tree before the authors' parents are expanded through path;
		// searching twice checks that already expanded parents stay expanded after each search.
		open(sample);
		for (int i = 0; i < 3; i++) path(element("author", i)); // the hits' parents expanded
		for (int twice = 0; twice < 2; twice++) {
			assertEquals(3, find("author", "", "", "").size());
			assertTrue(message(), message().contains("3 element(s) found"));
			for (TreePath path : explorer().getSelectionPaths()) assertTrue(explorer().isExpanded(path));
		}
	}

	/**
	 * The default button is search.
	 */
	private List find(String tag, String attribute, String value, String depth) throws Exception {
		return find(tag, attribute, value, depth, "search");
	}

	/** fills the modal dialog's fields, adds the criterion and presses search or cancel */
	private List find(String tag, String attribute, String value, String depth, String button) throws Exception {
		// Everything runs on the EDT; each modal step is unblocked by a task queued with
		// invokeLater before the call that shows the dialog.
		return onEdt(() -> {
			FindDialog dialog = new FindDialog(null, true);
			CustomDOMTree tree = explorer().getDataDOMTree();
			// The cancel is queued before search, so if search shows the dialog modally it is
			// closed and the fields can then be filled.
			SwingUtilities.invokeLater(() -> dialog.executeAction("cancel", null));
			dialog.search(tree, tree.getRootElement());
			((JComboBox) find(dialog.getContentPane(), JComboBox.class, 0)).setSelectedItem(tag);
			((JComboBox) find(dialog.getContentPane(), JComboBox.class, 1)).setSelectedItem(attribute);
			((JTextField) find(dialog.getContentPane(), JTextField.class, 0)).setText(value);
			((JTextField) find(dialog.getContentPane(), JTextField.class, 1)).setText(depth);
			// The filled fields become one criterion, and the queued button then ends the dialog
			// that editor.find shows.
			dialog.executeAction("addCriteria", null);
			SwingUtilities.invokeLater(() -> dialog.executeAction(button, null));
			editor.find(dialog);
			dialog.dispose();
			Element[] selected = explorer().getSelectedElements();
			// A null selection, as after cancel, becomes an empty list.
			return selected == null ? new ArrayList() : Arrays.asList(selected);
		});
	}

	@Test
	public void preferencesShowTheConfigurationAsATreeThenSaveOrCancel() throws Exception {
		open(sample);
		// Preferences replace the left tab with a panel whose embedded explorer edits the
		// configuration as a tree.
		onEdt(() -> editor.executeAction("preferences", null));
		PreferencesPanel preferences = (PreferencesPanel) editor.tabbedPaneLeft.getComponentAt(0);
		assertEquals("myXmlEditorConf", editor.tabbedPaneLeft.getTitleAt(0));
		DocumentExplorer confExplorer = (DocumentExplorer) find(preferences, DocumentExplorer.class, 0);
		Element style = confExplorer.getDataDOMTree().getFirstElement("style", "name", "tagName", null);
		style.setAttribute("color", "#123456");
		onEdt(() -> {
			// The edited tree is saved first; save preferences then puts the document tab back,
			// with the explorer inside a scroll pane.
			confExplorer.saveTree(null);
			return editor.executeAction("save preferences", null);
		});
		assertEquals("library", editor.tabbedPaneLeft.getTitleAt(0));
		assertSame(explorer(), ((javax.swing.JScrollPane) editor.tabbedPaneLeft.getComponentAt(0)).getViewport().getView());
		// The new colour is read back from the editor's configuration tree.
		assertEquals("#123456", editor.getConfTree().getFirstElement("style", "name", "tagName", null).getAttribute("color"));

		onEdt(() -> editor.executeAction("preferences", null));
		// Cancel also returns to the document tab.
		onEdt(() -> editor.executeAction("cancel preferences", null));
		assertEquals("library", editor.tabbedPaneLeft.getTitleAt(0));
	}

	@Test
	public void transformShowsTheStylesheetsResult() throws Exception {
		open(sample);
		onEdt(() -> editor.executeAction("validate", null));
		onEdt(() -> { editor.transform(new File(dir, "sample.xsl")); return null; });
		String text = editor.xMLStyledDocument.getText(0, editor.xMLStyledDocument.getLength());
		assertTrue(text, text.contains("<li>Design Patterns (0-201-63361-2)</li>"));
		// The right tab is retitled with the stylesheet's file name.
		assertEquals("sample.xsl", editor.tabbedPaneRight.getTitleAt(1));
		Files.copy(new File(dir, "sample.xsl").toPath(), new File(dir, "other.xsl").toPath());
		onEdt(() -> { editor.transform(new File(dir, "other.xsl")); return null; }); // the xml tab is already selected
		assertEquals("other.xsl", editor.tabbedPaneRight.getTitleAt(1));
	}

	@Test
	public void theSchemaChooserOffersTheRecentDtdFilesAndUrls() throws Exception {
		String dtd = new File(dir, "sample.dtd").getPath();
		String url = new File(dir, "sample.dtd").toURI().toString();
		onEdt(() -> {
			SchemaChooser chooser = new SchemaChooser(editor);
			((JComboBox) find(chooser.getContentPane(), JComboBox.class, 1)).setSelectedItem(dtd);
			((JComboBox) find(chooser.getContentPane(), JComboBox.class, 0)).setSelectedItem(url);
			chooser.dispose();
			return null;
		});
		SchemaChooser chooser = onEdt(() -> new SchemaChooser(editor));
		// A new chooser lists the recorded values first.
		assertEquals(dtd, ((JComboBox) find(chooser.getContentPane(), JComboBox.class, 1)).getItemAt(0));
		assertEquals(url, ((JComboBox) find(chooser.getContentPane(), JComboBox.class, 0)).getItemAt(0));
		onEdt(() -> { // a second DTD file and URL
			SchemaChooser second = new SchemaChooser(editor);
			((JComboBox) find(second.getContentPane(), JComboBox.class, 1)).setSelectedItem(dtd + "2");
			((JComboBox) find(second.getContentPane(), JComboBox.class, 0)).setSelectedItem(url + "2");
			second.dispose();
			return null;
		});
		// The configuration bytes are read before the third chooser is built, to show that
		// constructing one does not rewrite the file.
		byte[] conf = Files.readAllBytes(new File(dir, "myXmlEditorConf.xml").toPath());
		SchemaChooser third = onEdt(() -> new SchemaChooser(editor)); // loading the recents adds none of them again
		// Each combo holds two entries, the first value and the one ending in 2, with none
		// repeated by loading.
		assertEquals(2, ((JComboBox) find(third.getContentPane(), JComboBox.class, 1)).getItemCount());
		assertEquals(2, ((JComboBox) find(third.getContentPane(), JComboBox.class, 0)).getItemCount());
		assertTrue(Arrays.equals(conf, Files.readAllBytes(new File(dir, "myXmlEditorConf.xml").toPath())));
	}
}
