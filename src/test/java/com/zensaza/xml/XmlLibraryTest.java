package com.zensaza.xml;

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
import java.util.Base64;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlLibraryTest {
	private static final File XML_FOLDER = new File("src/main/webapp/WEB-INF/xml");

	@Test
	public void aSubtreeIsCarriedAsSerializedTextAndRebuilt() throws Exception {
		Document document = CustomDOMTree.getNewDocument();
		Element a = document.createElement("a");
		a.setAttribute("x", "1");
		Element b = document.createElement("b");
		b.setAttribute("y", "2");
		a.appendChild(b);
		a.appendChild(document.createCDATASection("c<d"));
		b.appendChild(document.createTextNode("hello "));
		b.appendChild(document.createComment(" note "));
		String text = (String) SerializedObjectStringSelection.getStringSelection(new Object[] {new SerializableDomNode(a)})
				.getTransferData(DataFlavor.stringFlavor);
		Object[] objects = (Object[]) new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text))).readObject();
		Document other = CustomDOMTree.getNewDocument();
		Node rebuilt = ((SerializableDomNode) objects[0]).getDomNode(other);
		assertTrue(rebuilt.isEqualNode(a));
		assertSame(other, rebuilt.getOwnerDocument());
	}

	@Test
	public void stylesheetsTransformAndEntitiesResolveInTheirFolder() throws Exception {
		String xml = "<library><book isbn=\"1\"><title>T</title></book></library>";
		StringWriter out = new StringWriter();
		new XSLTtransformer().transform(new StringReader(xml), new FileReader(new File(XML_FOLDER, "sample.xsl")), out);
		assertTrue(out.toString(), out.toString().contains("<li>T (1)</li>"));
		out = new StringWriter();
		new XMLResourceManager().transform(new StringReader(xml), new FileReader(new File(XML_FOLDER, "sample.xsl")), out);
		assertTrue(out.toString(), out.toString().contains("<li>T (1)</li>"));
		try {
			new XSLTtransformer().transform(new StringReader(xml), new StringReader("<xsl:stylesheet"), new StringWriter());
			fail("a broken stylesheet was used");
		} catch (Exception expected) {
		}

		MyEntityResolver resolver = new MyEntityResolver(XML_FOLDER);
		InputSource dtd = resolver.resolveEntity(null, "sample.dtd");
		assertTrue(new String(dtd.getByteStream().readAllBytes()).contains("<!ELEMENT library (book*)>"));
		assertNull(resolver.resolveEntity(null, "http://example.invalid/sample.dtd"));
	}
}
