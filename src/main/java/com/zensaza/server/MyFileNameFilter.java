package com.zensaza.server;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a pattern such as *.xml, where * stands for any characters
 */
public class MyFileNameFilter implements FilenameFilter {
	private Pattern pattern;

	public MyFileNameFilter(String pattern) {
		this.pattern = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
	}

	public boolean accept(File dir, String name) {
		return pattern.matcher(name).matches();
	}
}
