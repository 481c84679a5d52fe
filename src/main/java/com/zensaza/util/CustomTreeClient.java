/*
 * Declares a one-method contract: implementers provide a no-argument, no-result loadTree
 * operation.
 */
package com.zensaza.util;

public interface CustomTreeClient {
	public void loadTree();
}
