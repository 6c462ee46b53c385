package com.torletro.dms.spark.xml;

/**
 * An element of a document built for output (DIDL-Lite); its text and attribute values are
 * escaped by toString.
 */
public class XmlElement extends XmlNode {

    public XmlElement(String name) {
        super(name);
        // Values are escaped when written, so callers pass raw text. Text escaped beforehand is
        // escaped twice: "&amp;" becomes "&amp;amp;".
        escapeOnOutput = true;
    }

    public XmlElement(String prefix, String name) {
        super(prefix, name);
        escapeOnOutput = true;
    }

    /** Sets an attribute such as xmlns. */
    public void setNamespaceAttribute(String name, String value) {
        setAttribute(name, value);
    }

    public void addNamespace(String prefix, String uri) {
        // Adds an xmlns:prefix attribute.
        setNamespace(prefix, uri);
    }

    public void setText(String text) {
        value = text;
    }

    public void addChild(XmlNode child) {
        addNode(child);
    }

    public int getChildCount() {
        return getNodeCount();
    }
}
