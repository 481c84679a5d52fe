/*
 * Declares callbacks that implementers supply for before and after attribute input validation, and
 * for cancellation.
 */
package com.zensaza.util;

public interface AttributesValidator{
    public void doAfterInputValidation();
    public boolean doBeforeInputValidation();
    public void doOnAttributesCancel();
}
