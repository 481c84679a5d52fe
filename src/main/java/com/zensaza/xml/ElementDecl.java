package com.zensaza.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A schema's declaration of one element type; it is its own content model.
 */
public class ElementDecl {
	private MySchema schema;
	private String type;

	ElementDecl(MySchema schema, String type) {
		this.schema = schema;
		this.type = type;
	}

	/** @return the AttributeDefs the schema declares for this type */
	public List getAttributes() {
		List attributeDefs = schema.getAttributeDefs(type);
		return attributeDefs == null ? new ArrayList() : attributeDefs;
	}

	public ElementDecl getContent() {
		return this;
	}

	/** @return the types the schema allows to add now as children of element */
	public List getAllowedElementNames(CustomDOMTree tree, Element element) {
		return schema.getAlllowedChildElementTypes(element, tree);
	}
}
