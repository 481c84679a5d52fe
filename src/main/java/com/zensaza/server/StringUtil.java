package com.zensaza.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {

	/** @return the pieces of text between the separators */
	public static List split(String text, String separator) {
		// Quoting makes separators such as "." or "|" match literally; the ArrayList copy lets
		// callers add or remove pieces.
		return new ArrayList(Arrays.asList(text.split(Pattern.quote(separator))));
	}
}
