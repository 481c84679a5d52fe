/*
 * Common serializable base type for the captured DOM node forms, declaring no members.
 */
package com.zensaza.xml;

import java.io.Serializable;

public abstract class SerializableDomObject implements Serializable
{

}
