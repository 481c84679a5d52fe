/*
 * Turns an array of serializable objects into clipboard text by writing the whole array with Java
 * serialization and encoding the bytes as Base64.
 */
package com.zensaza.util;

import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Carries serializable objects as text: Java serialization encoded in Base64
 */
public abstract class SerializedObjectStringSelection {

	public static StringSelection getStringSelection(Object[] objects) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(objects);
		// Closing flushes the stream, so the byte array is complete before it is encoded.
		out.close();
		return new StringSelection(Base64.getEncoder().encodeToString(bytes.toByteArray()));
	}
}
