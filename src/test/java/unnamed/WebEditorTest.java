/*
 * Runs the web application on a private copy of src/main/webapp in Jetty and checks it through
 * HTTP requests. The server starts lazily on the first get, so a test can change the copied files
 * before the web app sees any request. The client keeps cookies, so the requests of one test share
 * a server session. That shared session is why tree expansion and unsaved edits carry from one
 * request to the next. ROW, rows and row pull the tree's rows out of the returned HTML, and file
 * reads back what the application wrote to disk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.zensaza.server.HtmlDomElement;
import com.zensaza.server.HtmlDomElements;

/** The web application of src/main/webapp, copied to a temporary folder, in Jetty on a free loopback port. */
public class WebEditorTest {
	/**
	 * Groups: indent in em, an optional expand or collapse link, the node id, and the label. For
	 * example, <div style="margin-left:2em"><a href="?file=sample.xml&amp;id=7">book :
	 * paperback</a></div> matches with the link group null.
	 */
	private static final Pattern ROW = Pattern.compile(
			"<div style=\"margin-left:(\\d+)em\">(?:<a href=\"[^\"]*action=(expand|collapse)\">[+-]</a> )?<a href=\"\\?file=[^\"]*&amp;id=([^\"]+)\">([^<]*)</a></div>");

	private Path webapp;
	private Server server;
	/**
	 * Keeps the session cookie the server sets, so state such as expanded rows and unsaved edits
	 * persists between requests of a test.
	 */
	private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@Before
	public void copyTheWebApplication() throws Exception {
		webapp = Files.createTempDirectory("webapp");
		Path source = new File("src/main/webapp").toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk lists a directory before its contents, so each directory is created
			// before files are copied into it. The source folder itself maps to webapp, which
			// already exists.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = webapp.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) Files.createDirectories(target);
				else Files.copy(path, target);
			}
		}
	}

	private void start() throws Exception {
		// Port 0 lets the system choose a free port when the server binds; get and post read the
		// actual port from the connector after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(webapp.toString(), "/");
		// Parent-first class loading makes the web app use the classes of the test's classpath,
		// which includes the server classes this test also uses directly.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	@After
	public void stop() throws Exception {
		// The server stays null when a test never made a request.
		if (server != null) server.stop();
	}

	private String get(String query) throws Exception {
		if (server == null) start();
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + query)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Arguments alternate name and value. Only values are URL-encoded, so post("id", "5",
	 * "attr_x", "a b") sends id=5&attr_x=a+b. It reads the port from the server without starting
	 * it, so call it only after a get has started the server.
	 */
	private String post(String... parameters) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
		}
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** the rows of the tree: indent (2em a level), +/- action or null, id, label */
	private static List<String[]> rows(String page) {
		List<String[]> rows = new ArrayList<>();
		Matcher matcher = ROW.matcher(page);
		while (matcher.find()) rows.add(new String[] {matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4)});
		return rows;
	}

	/**
	 * Returns the index-th row, counting from 0, among the rows whose label starts with
	 * labelStart. Because index only counts down on a label match, row(page, "book", 1) is the
	 * second book. If no such row exists, it fails with the whole page in the message.
	 */
	private static String[] row(String page, String labelStart, int index) {
		for (String[] row : rows(page)) {
			if (row[3].startsWith(labelStart) && index-- == 0) return row;
		}
		throw new AssertionError(labelStart + " not in " + page);
	}

	private String file() throws Exception {
		// Decoded with the platform's default charset.
		return new String(Files.readAllBytes(webapp.resolve("WEB-INF/xml/sample.xml")));
	}

	@Test
	public void theFrontPageListsTheXmlFiles() throws Exception {
		String page = get("");
		assertTrue(page, page.contains("<a href=\"?file=sample.xml\">sample.xml</a>"));
		assertFalse(page, page.contains("sample.dtd"));
	}

	@Test
	public void aFileOpensAsItsRootAndChildrenThatExpandAndCollapse() throws Exception {
		String page = get("?file=sample.xml");
		List<String[]> rows = rows(page);
		// The root comes expanded, with its two book children still collapsed.
		assertEquals(3, rows.size());
		assertEquals("0", rows.get(0)[0]);
		assertEquals("collapse", rows.get(0)[1]);
		assertEquals("book : paperback", rows.get(1)[3]);
		assertEquals("expand", rows.get(1)[1]);
		page = get("?file=sample.xml&id=" + rows.get(1)[2] + "&action=expand");
		rows = rows(page);
		// Expanding the first book adds its three children after it, indented to 4em, two levels
		// deep.
		assertEquals(6, rows.size());
		assertEquals("4", rows.get(2)[0]);
		assertTrue(rows.get(2)[3].startsWith("title : "));
		assertEquals(null, rows.get(2)[1]);
		assertEquals("collapse", rows.get(1)[1]);
		// Expanding an open row again changes nothing, and collapsing it returns to the three
		// rows.
		assertEquals(6, rows(get("?file=sample.xml&id=" + rows.get(1)[2] + "&action=expand")).size());
		assertEquals(3, rows(get("?file=sample.xml&id=" + rows.get(1)[2] + "&action=collapse")).size());
	}

	@Test
	public void theSelectedElementsAttributesAndTextAreEditedAndWrittenBack() throws Exception {
		String page = get("?file=sample.xml");
		String book = row(page, "book", 1)[2];
		page = get("?file=sample.xml&id=" + book);
		assertTrue(page, page.contains("isbn <input name=\"attr_isbn\" value=\"0-201-63361-2\">"));
		assertTrue(page, page.contains("format <input name=\"attr_format\" value=\"hardcover\">"));
		assertFalse(page, page.contains("attr_content"));
		page = post("file", "sample.xml", "id", book, "action", "save", "attr_isbn", "978-0201633610", "attr_format", "paperback");
		assertTrue(page, page.contains("value=\"978-0201633610\""));
		// After the save, the row label follows the new format value.
		assertEquals("book : paperback", row(page, "book", 1)[3]);

		page = get("?file=sample.xml&id=" + book + "&action=expand");
		String title = row(page, "title", 0)[2];
		page = get("?file=sample.xml&id=" + title);
		assertTrue(page, page.contains("<textarea name=\"attr_content\">Design Patterns</textarea>"));
		page = post("file", "sample.xml", "id", title, "action", "save", "attr_content", "Design Patterns, 2nd edition");
		assertTrue(page, page.contains(">Design Patterns, 2nd edition</textarea>"));
		// A save changes only the session's document; the file on disk still holds the old text
		// until the write action runs.
		assertFalse(file().contains("2nd edition"));

		page = get("?file=sample.xml&action=write");
		assertTrue(page, page.contains("sample.xml written"));
		String written = file();
		// Written elements carry a uid attribute equal to their row id, and the DOCTYPE is kept.
		assertTrue(written, written.contains("<title uid=\"" + title + "\">Design Patterns, 2nd edition</title>"));
		assertTrue(written, written.contains("isbn=\"978-0201633610\""));
		assertTrue(written, written.contains("<!DOCTYPE library SYSTEM \"sample.dtd\">"));
	}

	@Test
	public void aChildAllowedByTheSchemaIsAdded() throws Exception {
		String book = row(get("?file=sample.xml"), "book", 1)[2];
		String page = get("?file=sample.xml&id=" + book);
		// The offered children appear in the order author, then note.
		assertTrue(page, page.contains("<option value=\"author\">author</option>\n<option value=\"note\">note</option>\n</select>"));
		String firstBook = row(page, "book", 0)[2];
		page = post("file", "sample.xml", "id", firstBook, "action", "add", "type", "note");
		List<String[]> rows = rows(page);
		// The new note follows the first book's existing author, at the children's indent, and the
		// second book row comes after it.
		assertEquals(7, rows.size());
		assertEquals("4", rows.get(5)[0]);
		assertTrue(rows.get(4)[3].startsWith("author : "));
		assertTrue(rows.get(5)[3].startsWith("note : "));
		assertEquals("book : hardcover", rows.get(6)[3]);
		get("?file=sample.xml&action=write");
		assertTrue(file(), file().contains("<note uid="));
		String title = row(page, "title", 0)[2];
		assertFalse(get("?file=sample.xml&id=" + title).contains("<select"));

		// Checks HtmlDomElements without the server. The list holds r, a and b; after addChildren
		// on a it holds r, a, a1, b. addElement under a should then put a2 at index 3, one level
		// deeper than a.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<r><a><a1/></a><b/></r>")));
		HtmlDomElements elements = new HtmlDomElements();
		HtmlDomElement root = new HtmlDomElement(document.getDocumentElement(), 0);
		elements.add(root);
		elements.setChildren(root.getId());
		elements.addChildren(elements.get(1).getId());
		elements.addElement(elements.get(1), document.createElement("a2"));
		assertEquals("a2", elements.get(3).getElement().getTagName()); // below a1, above b
		assertEquals(2, elements.get(3).getLevel());
	}

	@Test
	public void aFileIsTransformedWithAStylesheetOfTheFolderOnly() throws Exception {
		String page = get("?file=sample.xml");
		assertTrue(page, page.contains("action=transform&amp;stylesheet=sample.xsl\">transform with sample.xsl</a>"));
		page = get("?file=sample.xml&action=transform&stylesheet=sample.xsl");
		assertTrue(page, page.contains("<li>Design Patterns (0-201-63361-2)</li>"));
		// A stylesheet name that leaves the XML folder is refused with a message.
		page = get("?file=sample.xml&action=transform&stylesheet=../web.xml");
		assertTrue(page, page.contains("no stylesheet ../web.xml in the XML folder"));
	}

	@Test
	public void aNameOutsideTheXmlFolderIsRefused() throws Exception {
		String page = get("?file=../../pom.xml");
		assertTrue(page, page.contains("file is outside of the XML root directory: ../../pom.xml"));
		assertTrue(rows(page).isEmpty());
	}

	@Test
	public void showLabelsNamesTheChildrenByTheirDocumentation() throws Exception {
		Path params = webapp.resolve("WEB-INF/params.xml");
		// Turns every value="false" in the copied params.xml to true before the first request
		// starts the server.
		Files.write(params, new String(Files.readAllBytes(params)).replace("value=\"false\"", "value=\"true\"").getBytes());
		String book = row(get("?file=sample.xml"), "book", 1)[2];
		String page = get("?file=sample.xml&id=" + book);
		assertTrue(page, page.contains("<option value=\"note\">A note about the book</option>"));
	}

	@Test
	public void aDocumentWithoutGrammarIsReadOnly() throws Exception {
		// A file with neither a DTD nor a schema.
		Files.write(webapp.resolve("WEB-INF/xml/free.xml"), "<notes><note>one</note></notes>".getBytes());
		String note = row(get("?file=free.xml"), "note", 0)[2];
		String page = get("?file=free.xml&id=" + note);
		assertTrue(page, page.contains("no grammar: read only"));
		assertFalse(page, page.contains("<form"));
	}

	@Test
	public void aLinkAttributeLeftOutOfTheFormTakesTheFirstOtherElement() throws Exception {
		// A schema whose item has an IDREF attribute ref, so the items root and each item become
		// candidates for its value.
		Files.write(webapp.resolve("WEB-INF/xml/items.xsd"), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<xs:element name=\"items\" type=\"items\"/><xs:complexType name=\"items\"><xs:sequence>"
				+ "<xs:element name=\"item\" type=\"item\" maxOccurs=\"unbounded\"/></xs:sequence></xs:complexType>"
				+ "<xs:complexType name=\"item\"><xs:attribute name=\"ref\" type=\"xs:IDREF\"/>"
				+ "<xs:attribute name=\"name\" type=\"xs:string\"/></xs:complexType></xs:schema>").getBytes());
		Files.write(webapp.resolve("WEB-INF/xml/items.xml"), ("<items xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"items.xsd\"><item name=\"a\"/><item name=\"b\"/></items>").getBytes());
		List<String[]> rows = rows(get("?file=items.xml"));
		String items = rows.get(0)[2];
		String second = rows.get(2)[2];
		// The form leaves out attr_ref, and the written item then refers to the root, the first
		// other element, in rows.get(0).
		post("file", "items.xml", "id", second, "action", "save", "attr_name", "b");
		get("?file=items.xml&action=write");
		String written = new String(Files.readAllBytes(webapp.resolve("WEB-INF/xml/items.xml")));
		assertTrue(written, written.contains("<item name=\"b\" ref=\"" + items + "\" uid=\"" + second + "\"/>"));
		// An attr_ref sent empty stays empty.
		post("file", "items.xml", "id", second, "action", "save", "attr_name", "b", "attr_ref", "");
		get("?file=items.xml&action=write");
		written = new String(Files.readAllBytes(webapp.resolve("WEB-INF/xml/items.xml")));
		assertTrue(written, written.contains("<item name=\"b\" ref=\"\" uid=\"" + second + "\"/>"));
		// The .x and .y coordinates an image button sends do not count as an attr_ref value, so
		// ref takes the first other element again.
		post("file", "items.xml", "id", second, "action", "save", "attr_name", "b", "attr_ref.x", "5", "attr_ref.y", "7");
		get("?file=items.xml&action=write");
		written = new String(Files.readAllBytes(webapp.resolve("WEB-INF/xml/items.xml")));
		assertTrue(written, written.contains("<item name=\"b\" ref=\"" + items + "\" uid=\"" + second + "\"/>")); // an image button's click
	}
}
