package com.zensaza.xml;

/** a schema's declaration of one attribute */
public interface AttributeDecl {
    public String getName();
}
