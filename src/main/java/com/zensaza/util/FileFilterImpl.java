/*
 * Filters a file chooser by extension: directories always pass, suffixes containing ".*" or "all
 * files" pass everything, else the file's last-dot suffix must match a comma-separated entry.
 */
package com.zensaza.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterImpl extends FileFilter {

	// Accepte tous les repertoires + filtrés sur suffixes
	private String suffixes;

	public FileFilterImpl(String suffixes) {
		this.suffixes = suffixes;
	}
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		if (suffixes.indexOf(".*") > -1) {
			return true;
		}
		if (suffixes.indexOf("all files") > -1) {
			return true;
		}
		int p = f.toString().lastIndexOf(".");
		if (p < 0) {
			return false;
		}
		String suff = f.toString().substring(p);
		// Wrapping both sides in commas matches whole entries only: ".txt,.csv" with "a.CSV" finds
		// ",.csv," inside ",.txt,.csv,".
		if (("," + suffixes + ",").toLowerCase().indexOf(("," + suff + ",").toLowerCase()) > -1) {
			return true;
		}

		return false;
	}

	public String getDescription() {
		return suffixes;
	}

}
