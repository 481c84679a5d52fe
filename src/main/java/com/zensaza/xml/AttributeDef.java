package com.zensaza.xml;

public class AttributeDef {
    public String name;
    public String value;
    public String[] listOfValues;
    public boolean required;
    public String type;
}
