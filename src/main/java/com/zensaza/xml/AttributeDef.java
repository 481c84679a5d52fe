/*
 * Plain mutable holder of attribute fields, all public; getName returns the name field.
 */
package com.zensaza.xml;

public class AttributeDef implements AttributeDecl {
    public String name;
    public String value;
    public String[] listOfValues;
    public boolean required;
    public String type;

    public String getName() {
        return name;
    }
}
