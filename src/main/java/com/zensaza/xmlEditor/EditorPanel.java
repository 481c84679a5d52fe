/*
 * Builds the editor's window content and routes every menu choice, by name, to executeAction,
 * which drives the document explorer, the text tab and the configuration. The constructor loads
 * icons and lays out the explorer, the attributes and text tabs, the message pane and the state
 * bar. It then registers the menus through Actions and installs itself and its menu bar in the
 * applet. The configuration is an XML file in the user's home directory, read lazily by
 * getConfTree and cached in confTree. Its recent-file entries become menu items named by their
 * path, so executeAction opens any name it does not otherwise know as a file.
 */
package com.zensaza.xmlEditor;

import com.zensaza.util.ActionManager;
import com.zensaza.util.Actions;
import com.zensaza.util.AttributesValidator;
import com.zensaza.util.FileFilterImpl;
import com.zensaza.util.MyFileChooser;
import com.zensaza.util.XMLStyledDocument;
import com.zensaza.xml.CustomDOMTree;
import com.zensaza.xml.XSLTtransformer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

/**
 * The desktop editor: the document explorer on the left, the attributes and
 * the XML text on the right, the messages and the state bar below, and the menus.
 */
public class EditorPanel extends JPanel implements ActionManager, AttributesValidator
{
	/**
	 * One static clipboard, so every EditorPanel in the JVM shares it; it is separate from the
	 * system clipboard.
	 */
	public static Clipboard localClipboard = new Clipboard("myXmlEditor");

	JTabbedPane tabbedPaneLeft = new JTabbedPane();
	JTabbedPane tabbedPaneRight = new JTabbedPane();
	JScrollPane jScrollPaneText = new JScrollPane();
	/**
	 * Title of the text tab: the change listener writes it back to tab 1 on each tab switch, and
	 * transform sets it to the stylesheet's file name.
	 */
	String jScrollPaneTextLabel = "xml";
	/**
	 * Stays null when its construction in the constructor fails; the error is then shown in the
	 * message pane.
	 */
	XMLStyledDocument xMLStyledDocument;
	JEditorPane messagePane = new JEditorPane("text/html", "");

	private JApplet applet;
	private Actions actions = new Actions(this);
	/**
	 * Icons keyed by the names loaded in the constructor and handed out through getIcons.
	 */
	private Map icons = new HashMap();
	private DocumentExplorer documentExplorer;
	private JScrollPane jScrollPaneExplorer = new JScrollPane();
	private XMLAttributesPanel attributesPanel;
	private JLabel stateBar = new JLabel();
	private JMenu recentFilesMenu = new JMenu("recent files");
	private MyFileChooser fileChooser = new MyFileChooser();
	private CustomDOMTree confTree;
	/**
	 * The left tab's title, kept while the preferences panel takes the explorer's place and put
	 * back when preferences are cancelled or saved.
	 */
	private String documentTitle;
	/**
	 * addRecentFile keeps at most this many recent-file entries in the configuration.
	 */
	private int maxRecentFiles = 10;

	public EditorPanel(JApplet applet)
	{
		this.applet = applet;
		String[] iconNames = {"default", "textNode", "comment", "requiredAttr"};
		for (int i = 0; i < iconNames.length; i++)
		{
			// Each name maps to the icons folder plus the name and .png, resolved relative to this
			// class's package.
			icons.put(iconNames[i], new ImageIcon(getClass().getResource("icons/" + iconNames[i] + ".png")));
		}
		documentExplorer = new DocumentExplorer(this);
		documentExplorer.setAddCommentAllowed(true);
		jScrollPaneExplorer.setViewportView(documentExplorer);
		tabbedPaneLeft.addTab("document", jScrollPaneExplorer);

		attributesPanel = new XMLAttributesPanel(this);
		JTextPane textPane = new JTextPane();
		jScrollPaneText.setViewportView(textPane);
		try
		{
			// Needs the configuration for its styles, so on first start the configuration file may
			// be created here.
			xMLStyledDocument = new XMLStyledDocument(textPane, getConfTree());
		}
		catch (Exception e) {setMessage(e.toString(), true);}
		tabbedPaneRight.addTab("attributes", attributesPanel);
		tabbedPaneRight.addTab(jScrollPaneTextLabel, jScrollPaneText);
		// Any switch of the right tabs rewrites the text tab's title from jScrollPaneTextLabel, so
		// the title follows the last transform.
		tabbedPaneRight.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent evt)
			{
				tabbedPaneRight.setTitleAt(1, jScrollPaneTextLabel);
			}
		});

		messagePane.setEditable(false);
		stateBar.setPreferredSize(new Dimension(0, 20));
		// The explorer starts 300 pixels wide; below, the upper part gets 80 percent of any extra
		// height and the messages get the rest.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabbedPaneLeft, tabbedPaneRight);
		splitPane.setDividerLocation(300);
		JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splitPane, new JScrollPane(messagePane));
		mainSplitPane.setResizeWeight(0.8);
		setLayout(new BorderLayout());
		add(mainSplitPane, BorderLayout.CENTER);
		add(stateBar, BorderLayout.SOUTH);

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("file");
		actions.registerAction(fileMenu, "new");
		actions.registerAction(fileMenu, "new from DTD or schema");
		actions.registerAction(fileMenu, "open");
		fileMenu.add(recentFilesMenu);
		actions.registerAction(fileMenu, "save");
		actions.registerAction(fileMenu, "save as");
		fileMenu.addSeparator();
		actions.registerAction(fileMenu, "preferences");
		menuBar.add(fileMenu);
		JMenu toolsMenu = new JMenu("tools");
		actions.registerAction(toolsMenu, "find");
		actions.registerAction(toolsMenu, "validate");
		actions.registerAction(toolsMenu, "transform");
		menuBar.add(toolsMenu);
		// Fills the recent files submenu from the configuration; the submenu is already placed in
		// the file menu above.
		loadRecentFiles();

		applet.getContentPane().add(this);
		applet.setJMenuBar(menuBar);
	}

	/**
	 * Clears the state bar, then dispatches on the name. Every exception ends as a printed stack
	 * trace and a red message, and the result is true in every case, even after a failure.
	 */
	public boolean executeAction(String actionName, ActionEvent evt)
	{
		setStateBar("");
		try
		{
			if (actionName.equals("new"))
			{
				String rootElementType = JOptionPane.showInputDialog(this, "root element name");
				// A cancelled input dialog returns null, which leaves the current document as it
				// is.
				if (rootElementType != null) documentExplorer.setNewTree(rootElementType);
			}
			else if (actionName.equals("new from DTD or schema"))
			{
				URL schemaUrl = new SchemaChooser(this).choose();
				if (schemaUrl != null) documentExplorer.setNewTree(schemaUrl);
			}
			else if (actionName.equals("open"))
			{
				// chooseFile is true only when the user approved a file, so cancelling does
				// nothing.
				if (chooseFile("open", ".xml")) open(fileChooser.getSelectedFile());
			}
			else if (actionName.equals("save"))
			{
				// A tree that has never been saved has no URL, so save becomes save as and asks
				// for a file.
				if (documentExplorer.getDataDOMTree().getUrl() == null) return executeAction("save as", evt);
				// Only reached when the tree already has a URL.
				documentExplorer.saveTree(null);
				setMessage("saved", false);
			}
			else if (actionName.equals("save as"))
			{
				if (chooseFile("save as", ".xml")) saveAs(fileChooser.getSelectedFile());
			}
			else if (actionName.equals("find"))
			{
				find(new FindDialog(JOptionPane.getFrameForComponent(this), true));
			}
			else if (actionName.equals("validate"))
			{
				documentExplorer.validate(null);
			}
			else if (actionName.equals("transform"))
			{
				// Both suffixes go to the file filter as one comma-separated string.
				if (chooseFile("transform", ".xsl,.xslt")) transform(fileChooser.getSelectedFile());
			}
			else if (actionName.equals("preferences"))
			{
				// Saved before the explorer is swapped out, because the cancel and save branches
				// put it back.
				documentTitle = tabbedPaneLeft.getTitleAt(0);
				PreferencesPanel preferencesPanel = new PreferencesPanel(this);
				preferencesPanel.loadConfigurationFile(getConfPath(), false);
				tabbedPaneLeft.setComponentAt(0, preferencesPanel);
			}
			else if (actionName.equals("cancel preferences") || actionName.equals("save preferences"))
			{
				tabbedPaneLeft.setComponentAt(0, jScrollPaneExplorer);
				tabbedPaneLeft.setTitleAt(0, documentTitle);
				// Dropping the cache makes the next getConfTree read the file again, so the saved
				// preferences and the recent files come from disk.
				confTree = null;
				loadRecentFiles();
			}
			else // a recent file, named by its path
			{
				// loadRecentFiles registers each recent file with its absolute path as the action
				// name, so a click on one arrives here with that path.
				open(new File(actionName));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			setMessage(e.toString(), true);
		}
		return true;
	}

	public void actionsEnable() {}

	void open(File file)
	{
		try
		{
			// A null result means the file loaded without messages. Otherwise the messages are
			// shown in red, yet the file still joins the recent files.
			String messages = documentExplorer.loadFile(file.toURI().toURL(), false);
			setMessage(messages == null ? file + " opened" : messages, messages != null);
			addRecentFile(file.getAbsolutePath());
		}
		catch (Exception e)
		{
			// getMessage may return null, which setMessage shows as empty text; a failed open does
			// not reach addRecentFile.
			setMessage(e.getMessage(), true);
		}
	}

	void saveAs(File file) throws Exception
	{
		URL url = file.toURI().toURL();
		// The tree is written before its URL changes, so a failing save throws out of here and
		// keeps the previous URL.
		documentExplorer.saveTree(url);
		documentExplorer.getDataDOMTree().setUrl(url);
		setMessage("saved as " + file, false);
	}

	void find(FindDialog findDialog)
	{
		CustomDOMTree tree = documentExplorer.getDataDOMTree();
		List found = findDialog.search(tree, tree.getRootElement());
		int count = found.size(); // the explorer keeps the list it is given and empties it on a later click elsewhere
		documentExplorer.selectElements(found);
		setMessage(count + " element(s) found", false);
	}

	void transform(File stylesheet) throws Exception
	{
		// The XSLT result is gathered into a string and replaces the whole text of the XML tab.
		StringWriter writer = new StringWriter();
		new XSLTtransformer().transform(new DOMSource(documentExplorer.getDataDOMTree().getDocument()),
										new StreamSource(stylesheet), new StreamResult(writer));
		xMLStyledDocument.clear();
		xMLStyledDocument.insertString(0, writer.toString());
		// Set before the tab is selected, so the change listener already shows the new name when
		// the selection changes.
		jScrollPaneTextLabel = stylesheet.getName();
		tabbedPaneRight.setSelectedComponent(jScrollPaneText);
		tabbedPaneRight.setTitleAt(1, jScrollPaneTextLabel); // no change event when the tab is already selected
	}

	private boolean chooseFile(String title, String suffixes)
	{
		// A single filter, which MyFileChooser also selects because it comes first.
		FileFilterImpl[] filters = {new FileFilterImpl(suffixes)};
		// The same open dialog serves open, save as and transform; only the title differs.
		return fileChooser.showOpenDialog(this, title, filters) == MyFileChooser.APPROVE_OPTION;
	}

	/** records path as the newest recent file of the configuration */
	private void addRecentFile(String path) throws Exception
	{
		CustomDOMTree conf = getConfTree();
		// Only the first entry with the same path is removed, so reopening a file moves it to the
		// front instead of listing it twice.
		Element existing = conf.getFirstElement("path", "absolute_path", path, null);
		if (existing != null) existing.getParentNode().removeChild(existing);
		Element recentFile = conf.createElement("path");
		recentFile.setAttribute("type", "recent-file");
		recentFile.setAttribute("absolute_path", path);
		// The new entry goes in at index 0 under the root.
		conf.insertElement(recentFile, conf.getRootElement(), 0);
		List recentFiles = conf.getElements("path", "type", "recent-file", null);
		// Entries from index maxRecentFiles on are removed. With 10 kept and an eleventh added at
		// the front, the loop runs once, for i = 10, and drops the last entry.
		for (int i = getMaxRecentFiles(); i < recentFiles.size(); i++)
		{
			conf.getRootElement().removeChild((Element)recentFiles.get(i));
		}
		// Written to disk at once, then the menu is rebuilt from the updated tree.
		conf.save(new File(getConfPath()).toURI().toURL());
		loadRecentFiles();
	}

	private void loadRecentFiles()
	{
		// Emptied first so that each reload replaces the items instead of adding to them.
		recentFilesMenu.removeAll();
		// getConfTree returns null when the file cannot be read, which leaves the submenu empty;
		// otherwise it has set confTree, which the next line reads directly.
		if (getConfTree() == null) return;
		Iterator it = confTree.getElements("path", "type", "recent-file", null).iterator();
		while (it.hasNext())
		{
			actions.registerAction(recentFilesMenu, ((Element)it.next()).getAttribute("absolute_path"));
		}
	}

	public String getConfPath()
	{
		// One file in the user's home directory, used by every run of the editor under that
		// account.
		return System.getProperty("user.home") + File.separator + "myXmlEditorConf.xml";
	}

	/** @return the configuration, created from the default one at the first start */
	public CustomDOMTree getConfTree()
	{
		// Loaded once and kept until the preferences branch clears it.
		if (confTree == null)
		{
			try
			{
				File confFile = new File(getConfPath());
				// On first start the default configuration bundled next to this class is copied to
				// that path. The exists check keeps Files.copy from meeting an existing target,
				// which it would refuse.
				if (!confFile.exists()) try (InputStream defaults = getClass().getResourceAsStream("myXmlEditorConf.xml")) {Files.copy(defaults, confFile.toPath());}
				// Any failure is shown as an error and leaves confTree null, so the next call
				// tries again.
				confTree = new CustomDOMTree(confFile);
			}
			catch (Exception e) {setMessage(e.toString(), true);}
		}
		return confTree;
	}

	public int getMaxRecentFiles()
	{
		return maxRecentFiles;
	}

	public Map getIcons()
	{
		return icons;
	}

	public void setStateBar(String text)
	{
		stateBar.setText(text);
	}

	/** shows text, which may hold HTML and newlines; an error stands out in red */
	public void setMessage(String text, boolean isError)
	{
		// Error text is escaped with & handled before <, since escaping < first would turn its
		// &lt; into &amp;lt;. For example "a<b & c" becomes "a&lt;b &amp; c" in red. Other text is
		// taken as HTML as it is, and in both cases each newline becomes a br tag.
		if (text == null) text = "";
		if (isError) text = "<font color=\"red\">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</font>";
		messagePane.setText("<html><body>" + text.replace("\n", "<br>") + "</body></html>");
	}

	public XMLAttributesPanel getAttributesPanel()
	{
		return attributesPanel;
	}

	public void focusToAttributesPanel()
	{
		tabbedPaneRight.setSelectedComponent(attributesPanel);
	}

	/** @return the mark that starts the part of a schema annotation about one attribute */
	public String getAttributeAnnotationSymbol()
	{
		return "@";
	}

	public Dimension getFrameSize()
	{
		return applet.getSize();
	}

	/**
	 * These validator hooks accept every attribute edit and do nothing after an edit or on cancel.
	 */
	public boolean doBeforeInputValidation()
	{
		return true;
	}

	public void doAfterInputValidation() {}

	public void doOnAttributesCancel() {}
}
