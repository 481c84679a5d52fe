/*
 * Runs command-line entry points and a standalone dialog. DTDtoSchema's printed schema is captured
 * from System.out, and the sample main's output is checked the same way. FindDialog.main is
 * started on its own thread and must end once its modal dialog is cancelled.
 */
package com.zensaza.xmlEditor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zensaza.util.SwingTestSupport;
import com.zensaza.xml.DTDtoSchema;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class CommandLineTest extends SwingTestSupport {

	/**
	 * Swaps System.out for an autoflushing buffer while main runs and restores the original in
	 * finally, so a failing main still leaves later tests printing normally; the captured bytes
	 * are decoded with the default charset.
	 */
	private static String output(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void dtdToSchemaPrintsTheSchemaOfADtd() throws Exception {
		// DTDtoSchema takes a URL string, so the file path is passed as a file: URI.
		String dtd = new File("src/main/webapp/WEB-INF/xml/sample.dtd").toURI().toString();
		String schema = output(() -> DTDtoSchema.main(new String[] {dtd}));
		assertTrue(schema, schema.contains("<xsd:complexType name=\"book\">"));
		assertTrue(schema, schema.contains("<xsd:attribute name=\"isbn\" type=\"xsd:string\" use=\"required\"/>"));
		assertTrue(schema, schema.contains("<xsd:enumeration value=\"hardcover\"/>"));
		assertTrue(schema, schema.contains("<xsd:element maxOccurs=\"unbounded\" minOccurs=\"1\" name=\"author\" type=\"xsd:string\"/>"));
		assertTrue(schema, schema.contains("<![CDATA[ The title of the book ]]>"));

		File companies = new File("target/companies.dtd");
		// A starred child list must map to minOccurs 0 with unbounded maxOccurs, unlike the author
		// element checked above, which gets minOccurs 1.
		Files.write(companies.toPath(), "<!ELEMENT list (COMPANY*)>\n<!ELEMENT COMPANY (#PCDATA)>".getBytes());
		schema = output(() -> DTDtoSchema.main(new String[] {companies.toURI().toString()}));
		assertTrue(schema, schema.contains("<xsd:element maxOccurs=\"unbounded\" minOccurs=\"0\" name=\"COMPANY\" type=\"xsd:string\"/>"));
		try {
			// The constructor itself reads the DTD, so a missing file fails there with
			// FileNotFoundException.
			new DTDtoSchema(new File("target/missing.dtd").toURI().toURL());
			fail("a missing DTD gave a schema");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void testPrintsTheNomOfPersonneZero() {
		assertTrue(output(() -> com.zensaza.xml.Test.main(new String[0])).startsWith("Dupont"));
	}

	@Test
	public void findDialogShowsAlone() throws Exception {
		// FindDialog.main blocks while its modal dialog is open, so it runs off the test thread;
		// the loop polls for up to 100 × 50 ms = 5 s until the dialog shows.
		Thread main = new Thread(() -> FindDialog.main(new String[0]));
		main.start();
		FindDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows()) {
				if (window instanceof FindDialog && window.isShowing()) dialog = (FindDialog) window;
			}
		}
		assertTrue(dialog.isModal());
		FindDialog shown = dialog;
		// Cancelling on the EDT closes the dialog, which must let main return within the 5 s join.
		onEdt(() -> shown.executeAction("cancel", null));
		main.join(5000);
		assertFalse(main.isAlive());
	}
}
