/*
 * Serves an HTML editor for the XML folder's files. Without a file parameter it lists the files as
 * links; otherwise it applies the request's action to that file's shared tree and renders the rows
 * kept in the session. Each file's rows live in an HtmlDomElements stored in the HTTP session
 * under the file name, and that object is created on the first visit with a row for the root
 * element. Actions arrive as the parameters file, id, action, type and stylesheet, and every link
 * and form on the page sends them back to this same servlet.
 */
package unnamed;

import com.zensaza.sdti.ServerCore;
import com.zensaza.server.HtmlDomElement;
import com.zensaza.server.HtmlDomElements;
import com.zensaza.server.SharedDOMTree;
import com.zensaza.server.XMLResourceManager;
import com.zensaza.xml.AttributeDecl;
import com.zensaza.xml.MySchema;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * The web editor: lists the files of the XML folder, shows one as a tree whose
 * elements are expanded, collapsed, edited and given children, writes it back,
 * and transforms it with a stylesheet of the folder.
 */
public class Servlet extends HttpServlet {
	/**
	 * Shared by every request and set once in init.
	 */
	private static XMLResourceManager resourceManager;
	private static String xmlDirectory;

	public void init() throws ServletException {
		try {
			resourceManager = new XMLResourceManager();
			// init returns the folder's path, which the transform action later joins with a
			// stylesheet name to open that file.
			xmlDirectory = resourceManager.init(getServletContext(), "/WEB-INF/xml", false);
			resourceManager.setParamsTree(new SharedDOMTree(new File(getServletContext().getRealPath("/WEB-INF/params.xml"))));
		} catch (Exception e) {
			// Wrapping any setup failure in a ServletException keeps the servlet out of service.
			throw new ServletException(e);
		}
	}

	/** @return the value of the named preference of params.xml, "" when absent */
	public static String getPreference(String name) {
		Element preference = resourceManager.getParamsTree().getFirstElement("preference", "name", name, null);
		return preference == null ? "" : preference.getAttribute("value");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The save and add forms post, so they reach the same handling as the links.
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The request encoding must be set before the first getParameter call, or it has no effect
		// on decoding.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		String file = request.getParameter("file");
		StringBuffer page = new StringBuffer("<html><head><title>MyXmlEditor</title></head><body>\n");
		if (file == null) {
			for (Iterator it = resourceManager.getXMLFileLocalNames().iterator(); it.hasNext();) {
				String name = (String) it.next();
				page.append("<a href=\"" + link(name, null, null) + "\">" + escape(name) + "</a><br>\n");
			}
		} else {
			try {
				// edit returns false after a transform has written its own output, so no page is
				// printed.
				if (!edit(file, request, response, page)) {
					return;
				}
			} catch (Exception e) {
				// Any failure ends the page with its escaped message, and String.valueOf prints
				// null when the exception has no message.
				page.append("<p>" + escape(String.valueOf(e.getMessage())) + "</p>");
			}
		}
		response.getWriter().print(page.append("</body></html>"));
	}

	/**
	 * Carries out the request's action on file, then adds the file's rows and the selected element's forms to page
	 * @return false when the response is already written
	 */
	private boolean edit(String file, HttpServletRequest request, HttpServletResponse response, StringBuffer page) throws Exception {
		SharedDOMTree tree = resourceManager.getDOMTree(file);
		MySchema schema = tree.getSchema();
		// Stores the schema in the process-wide ServerCore map, replacing the schema of the file
		// that was edited before.
		ServerCore.setAttribute("schema", schema);
		// Rows are kept per session and per file name, so each user and each file keeps its own
		// expansion state.
		HtmlDomElements elements = (HtmlDomElements) request.getSession().getAttribute(file);
		if (elements == null) {
			elements = new HtmlDomElements();
			HtmlDomElement root = new HtmlDomElement(tree.getRootElement(), 0);
			elements.add(root);
			elements.setChildren(root.getId());
			request.getSession().setAttribute(file, elements);
		}
		String id = request.getParameter("id");
		// With no id there is no selection: expand, save and add do nothing, and the forms are not
		// shown.
		HtmlDomElement selected = id == null ? null : elements.getById(id);
		String action = request.getParameter("action");
		String message = "";
		if ("transform".equals(action)) {
			String stylesheet = request.getParameter("stylesheet");
			// Only a stylesheet name listed in the XML folder is accepted; that name is then
			// joined to xmlDirectory.
			if (!resourceManager.getXMLFileLocalNames("*.xsl").contains(stylesheet)) {
				throw new Exception("no stylesheet " + stylesheet + " in the XML folder");
			}
			FileReader stylesheetReader = new FileReader(new File(xmlDirectory, stylesheet));
			try {
				// The whole tree is turned into text from its root and fed to the transformation,
				// whose output goes straight to the response.
				resourceManager.transform(new StringReader(tree.getXmlText(tree.getRootElement(), false, false)), stylesheetReader, response.getWriter());
			} finally {
				stylesheetReader.close();
			}
			return false;
		} else if ("expand".equals(action) && selected != null && !selected.isExpanded()) {
			elements.addChildren(id);
		} else if ("collapse".equals(action)) {
			elements.removeChildren(id);
		} else if ("save".equals(action) && selected != null) {
			selected.save(request);
		} else if ("add".equals(action) && selected != null) {
			elements.addElement(selected, tree.createElement(request.getParameter("type")));
			elements.removeChildren(id); // shows the new child's row among its brothers'
			elements.addChildren(id);
		} else if ("write".equals(action)) {
			tree.save(null);
			message = file + " written";
		}

		page.append("<p><a href=\"?\">files</a> : " + escape(file) + " <a href=\"" + link(file, null, "write") + "\">write</a>");
		for (Iterator it = resourceManager.getXMLFileLocalNames("*.xsl").iterator(); it.hasNext();) {
			String stylesheet = (String) it.next();
			page.append(" <a href=\"" + link(file, null, "transform") + "&amp;stylesheet=" + URLEncoder.encode(stylesheet, "UTF-8") + "\">transform with " + escape(stylesheet) + "</a>");
		}
		page.append("</p><p>" + escape(message) + (schema == null ? "no grammar: read only" : "") + "</p>\n");
		for (Iterator it = elements.iterator(); it.hasNext();) {
			HtmlDomElement row = (HtmlDomElement) it.next();
			// Each level indents by 2em, so a row at level 3 gets margin-left:6em.
			page.append("<div style=\"margin-left:" + 2 * row.getLevel() + "em\">");
			// Only rows that are not leaves get a toggle: - when the row is expanded, + when it is
			// not.
			if (!row.isIsLeaf()) {
				page.append("<a href=\"" + link(file, row.getId(), row.isExpanded() ? "collapse" : "expand") + "\">" + (row.isExpanded() ? "-" : "+") + "</a> ");
			}
			page.append("<a href=\"" + link(file, row.getId(), null) + "\">" + escape(tree.getElementLabel(row.getElement(), true)) + "</a></div>\n");
		}
		// Without a selection or a grammar the page ends at the tree, so files with no schema can
		// only be viewed.
		if (selected == null || schema == null) {
			return true;
		}
		// The same opening form tag, with hidden file and id fields, starts both forms, so save
		// and add apply to the selected row.
		String hidden = "<form method=\"post\"><input type=\"hidden\" name=\"file\" value=\"" + escape(file) + "\"><input type=\"hidden\" name=\"id\" value=\"" + id + "\">\n";
		page.append(hidden);
		for (Iterator it = selected.getAttributes(schema).iterator(); it.hasNext();) {
			String name = ((AttributeDecl) it.next()).getName();
			// There is one input per attribute the schema declares, named with ATTR_PREFIX before
			// the attribute name and filled with the current value.
			page.append(escape(name) + " <input name=\"" + HtmlDomElement.ATTR_PREFIX + escape(name) + "\" value=\"" + escape(selected.getElement().getAttribute(name)) + "\"><br>\n");
		}
		if (selected.isIsLeaf()) {
			// Leaf rows also get a text area for their text content, named with the same prefix
			// followed by content.
			page.append("content <textarea name=\"" + HtmlDomElement.ATTR_PREFIX + "content\">" + escape(selected.getElement().getTextContent()) + "</textarea><br>\n");
		}
		// The button's name and value send action=save along with the form.
		page.append("<button name=\"action\" value=\"save\">save</button></form>\n");
		// The add form appears only when the schema allows children now, and its select lists the
		// allowed types.
		if (selected.hasAllowedChildren(tree)) {
			page.append(hidden + "<select name=\"type\">" + selected.getAllowedChildrenOptions(tree) + "</select> <button name=\"action\" value=\"add\">add</button></form>\n");
		}
		return true;
	}

	private static String link(String file, String id, String action) throws IOException {
		// Builds a query relative to the current URL, with & written as &amp; because the result
		// goes into href attributes; for example, link("a b.xml", "7", "expand") gives
		// ?file=a+b.xml&amp;id=7&amp;action=expand.
		return "?file=" + URLEncoder.encode(file, "UTF-8") + (id == null ? "" : "&amp;id=" + id) + (action == null ? "" : "&amp;action=" + action);
	}

	private static String escape(String text) {
		// & is replaced first so the ampersands of the entities added afterwards are not escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
