/*
 * Keeps one static name-to-object map that every class reads and writes.
 */
package com.zensaza.sdti;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes shared by the server's classes
 */
public class ServerCore {
	private static Map attributes = new HashMap();

	public static Object getAttribute(String name) {
		return attributes.get(name);
	}

	public static void setAttribute(String name, Object value) {
		// Putting a name that is already present replaces its value.
		attributes.put(name, value);
	}
}
