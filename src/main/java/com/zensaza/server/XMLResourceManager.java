/*
 * Server-side registry of XML documents stored under one directory resolved through the servlet
 * context. init() must run first, because it sets the root path that the file listing and tree
 * lookup both build on. getDOMTree parses a file on first request, checks that it lies under the
 * root, and caches the tree by absolute path so later callers share one instance. A separately
 * held params tree and an XSLT transform helper complete it.
 */
package com.zensaza.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import javax.servlet.ServletContext;

public class XMLResourceManager  {

    /**
     * Cache filled by getDOMTree; a file is parsed once and then reused until this manager is
     * discarded.
     */
    private Map trees; //all trees, the key is the absolute path
    private SharedDOMTree paramsTree;
    private String XMLFilePath;
    private String absoluteRootPath;
    private boolean isInitialized;
    private ServletContext servletContext;
    public XMLResourceManager() throws Exception{
		this.trees = new HashMap();
		this.paramsTree = null;
		this.isInitialized = false;
		this.absoluteRootPath = "";
    }

    /**
     * The check uses the isInitialized argument, not the field: passing true returns a message and
     * leaves all state unchanged.
     */
    public String init(ServletContext servletContext, String XMLFilePath, boolean isInitialized){
		if (isInitialized) return absoluteRootPath+" is already initialized";
		this.servletContext = servletContext;
		this.XMLFilePath = XMLFilePath;
		this.isInitialized = isInitialized;
		this.absoluteRootPath = servletContext.getRealPath(XMLFilePath);
		return absoluteRootPath;
    }

    public List getXMLFileLocalNames(){
        return getXMLFileLocalNames("*.xml");
    }
    public List getXMLFileLocalNames(String regexp){
		String directory = absoluteRootPath;
		File dir = new File(directory);
		String[] fileList = dir.list(new MyFileNameFilter(regexp));
		return Arrays.asList(fileList);
    }

  									  
    /**
     * A localFileName such as "../x.xml" resolves outside the root after canonicalisation and is
     * rejected before any cache lookup or parsing.
     */
    public SharedDOMTree getDOMTree(String localFileName) throws Exception{
		String absoluteFileName = absoluteRootPath+ File.separator +localFileName;
		if (!isInsideRoot(new File(absoluteRootPath + File.separator), new File(absoluteFileName))) {
			throw new Exception("file is outside of the XML root directory: " + localFileName);
		}
		SharedDOMTree DomTree = (SharedDOMTree) trees.get(absoluteFileName);
		if ( DomTree == null){
		    DomTree = new SharedDOMTree(new File(absoluteFileName));
		    trees.put(absoluteFileName, DomTree);
		}
		return DomTree;
    }
    private static boolean isInsideRoot(File root, File file) throws IOException {
		String rootPath = root.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a root of /data/xml from matching /data/xmlother/a.xml by
		// plain prefix.
		if (!rootPath.endsWith(File.separator)) rootPath = rootPath + File.separator;
		return filePath.startsWith(rootPath);
    }
    public SharedDOMTree getParamsTree() {
    	return paramsTree;
    }
    public void setParamsTree(SharedDOMTree paramsTree) {
    	this.paramsTree = paramsTree;
    }
	/**
	 * A new Transformer is compiled from the stylesheet on every call, and the result is written
	 * to output.
	 */
	public void transform(Reader source, Reader stylesheet, Writer output) throws Exception {
		TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer(new StreamSource(stylesheet));
		transformer.transform(new StreamSource(source), new StreamResult(output));
	}

  
}
