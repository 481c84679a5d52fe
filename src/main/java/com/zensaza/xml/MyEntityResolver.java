/*
 * Resolves SAX external entities by reading bare file names from a fixed directory, otherwise
 * falling back to DefaultHandler's resolution, which returns null so the parser resolves the
 * system id itself.
 */
package com.zensaza.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyEntityResolver extends DefaultHandler {
	private File xmlDir;
    public MyEntityResolver(File xmlDir) {
        this.xmlDir = xmlDir;
    }

    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {

        // A system id with either slash kind, such as a URL or path, skips the directory, as does
        // a null directory.
        if (systemId.indexOf('/') < 0 && systemId.indexOf('\\') < 0 && xmlDir != null) {
            File file = new File(xmlDir, systemId);
            try {
                InputStream is = new FileInputStream(file);
                return new InputSource(is);
            } catch (Exception e) {
                e.printStackTrace();
                return super.resolveEntity(publicId, systemId);
            }
        } else {
            return super.resolveEntity(publicId, systemId);
        }
    }
}
