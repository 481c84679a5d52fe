/*
 * Checks three parts of the XML library without a GUI. A DOM subtree is carried through a string
 * transfer as Base64 of Java serialization and rebuilt in another document. A schema named by
 * either xsi:schemaLocation or xsi:noNamespaceSchemaLocation drives child order, insert positions
 * and removal. An XSL stylesheet and an entity resolver are run against the files in the webapp's
 * xml folder. Each test writes its own inputs under target or reads the shipped samples, so the
 * tests share no state.
 */
package com.zensaza.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zensaza.server.XMLResourceManager;
import com.zensaza.util.SerializedObjectStringSelection;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlLibraryTest {
	/**
	 * Folder holding sample.xsl and sample.dtd, given relative to the working directory, so these
	 * tests must run from the project root.
	 */
	private static final File XML_FOLDER = new File("src/main/webapp/WEB-INF/xml");

	@Test
	public void aSubtreeIsCarriedAsSerializedTextAndRebuilt() throws Exception {
		// The tree mixes an attribute, a nested element, a CDATA section, a text node and a
		// comment, so every one of these node kinds has to survive the round trip.
		Document document = CustomDOMTree.getNewDocument();
		Element a = document.createElement("a");
		a.setAttribute("x", "1");
		Element b = document.createElement("b");
		b.setAttribute("y", "2");
		a.appendChild(b);
		a.appendChild(document.createCDATASection("c<d"));
		b.appendChild(document.createTextNode("hello "));
		b.appendChild(document.createComment(" note "));
		// The string flavour yields Base64 text; decoding it and reading one object back gives the
		// Object[] that was passed in, with the wrapper at index 0.
		String text = (String) SerializedObjectStringSelection.getStringSelection(new Object[] {new SerializableDomNode(a)})
				.getTransferData(DataFlavor.stringFlavor);
		Object[] objects = (Object[]) new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text))).readObject();
		Document other = CustomDOMTree.getNewDocument();
		// Rebuilding into a fresh document checks two things: a deep structural match, and that
		// the new node is owned by the target document rather than the first one.
		Node rebuilt = ((SerializableDomNode) objects[0]).getDomNode(other);
		assertTrue(rebuilt.isEqualNode(a));
		assertSame(other, rebuilt.getOwnerDocument());
	}

	@Test
	public void aSchemaIsFoundFromEitherLocationAndPlacesAndRemovesChildren() throws Exception {
		// The schema's sequence is head, any number of item, an optional note, then tail, which
		// fixes the order the later assertions expect.
		Files.write(new File("target/items.xsd").toPath(), ("<schema xmlns=\"http://www.w3.org/2001/XMLSchema\"><element name=\"items\" type=\"list\"/>"
				+ "<complexType name=\"list\"><sequence><element name=\"head\" type=\"string\"/><element name=\"item\" type=\"string\" maxOccurs=\"unbounded\"/>"
				+ "<element name=\"note\" type=\"string\" minOccurs=\"0\"/><element name=\"tail\" type=\"string\"/></sequence></complexType></schema>").getBytes());
		// The same body is reused below behind a different root start tag; tail holds its own item
		// k=2, so removal can be scoped to one parent.
		String items = "<head/><item k=\"1\"/><item k=\"2\"/><tail><item k=\"2\"/></tail></items>";
		File file = new File("target/items.xml");
		// The schemaLocation value pairs a namespace with items.xsd, which has to be found next to
		// the XML file in target.
		Files.write(file.toPath(), ("<items xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"urn:items items.xsd\">" + items).getBytes());
		CustomDOMTree tree = new CustomDOMTree(file);
		assertEquals(Arrays.asList("head", "item", "note", "tail"), tree.getSchema().getAllChildElementTypes(tree.getRootElement()));
		DomTreeModel model = new DomTreeModel(tree);
		// Root children are head(0), item(1), item(2), tail(3); an optional note belongs after the
		// items and before tail, hence position 3.
		assertEquals(3, model.getInsertPosition("note", (DefaultMutableTreeNode) model.getRoot())); // after the last item
		Element tail = tree.getFirstElement("tail", null, null, null);
		// Searching only inside tail removes its single item and leaves the root-level item k=2 in
		// place.
		tree.removeElement("item", "k", "2", tail);
		assertEquals(0, tail.getChildNodes().getLength());

		// A stream has no file beside which to look, so the noNamespaceSchemaLocation path is
		// given from the project root as target/items.xsd.
		CustomDOMTree read = new CustomDOMTree(new ByteArrayInputStream(("<items xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"target/items.xsd\">" + items).getBytes()), false);
		assertEquals(tree.getSchema().getAllChildElementTypes(tree.getRootElement()), read.getSchema().getAllChildElementTypes(read.getRootElement()));
	}

	@Test
	public void stylesheetsTransformAndEntitiesResolveInTheirFolder() throws Exception {
		String xml = "<library><book isbn=\"1\"><title>T</title></book></library>";
		StringWriter out = new StringWriter();
		// The stylesheet is expected to print each book's title and isbn as a list item.
		new XSLTtransformer().transform(new StringReader(xml), new FileReader(new File(XML_FOLDER, "sample.xsl")), out);
		assertTrue(out.toString(), out.toString().contains("<li>T (1)</li>"));
		out = new StringWriter();
		// XMLResourceManager is held to the same output for the same inputs.
		new XMLResourceManager().transform(new StringReader(xml), new FileReader(new File(XML_FOLDER, "sample.xsl")), out);
		assertTrue(out.toString(), out.toString().contains("<li>T (1)</li>"));
		try {
			// An unterminated stylesheet must raise an exception instead of producing output.
			new XSLTtransformer().transform(new StringReader(xml), new StringReader("<xsl:stylesheet"), new StringWriter());
			fail("a broken stylesheet was used");
		} catch (Exception expected) {
		}

		MyEntityResolver resolver = new MyEntityResolver(XML_FOLDER);
		// A bare system id is looked up inside the folder given to the resolver.
		InputSource dtd = resolver.resolveEntity(null, "sample.dtd");
		assertTrue(new String(dtd.getByteStream().readAllBytes()).contains("<!ELEMENT library (book*)>"));
		// For an http system id the resolver returns null.
		assertNull(resolver.resolveEntity(null, "http://example.invalid/sample.dtd"));
	}
}
