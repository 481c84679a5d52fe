package com.zensaza.util;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable form of a tree node: its user object and the serialized forms of its children
 */
public class SerializedNode implements Serializable {
	Object node;
	List children;

	public SerializedNode(Object node, List children) {
		this.node = node;
		this.children = children;
	}
}
