/*
 * One-method callback contract whose implementations may propagate any checked Exception to
 * callers.
 */
package com.zensaza.xmlEditor;

public interface Finalizer {
	public void doBeforeExit() throws Exception;
}
