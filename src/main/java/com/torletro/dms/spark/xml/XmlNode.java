package com.torletro.dms.spark.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an XML tree: a name (with its prefix, e.g. "u:Browse"), attributes, a text value and
 * child nodes. toString writes the text and attribute values as they are (callers escape them).
 */
public class XmlNode {

    public String name;

    public String value;

    public Object userData;

    /**
     * Name/value pairs, written in the order each name was first set.
     */
    private final List<String[]> attributes = new ArrayList<String[]>();

    private final List<XmlNode> nodes = new ArrayList<XmlNode>();

    /** Set by subclasses whose text and attribute values are escaped on output. */
    protected boolean escapeOnOutput = false;

    public XmlNode() {
    }

    public XmlNode(String name) {
        this.name = name;
    }

    public XmlNode(String prefix, String name) {
        this.name = prefix + ":" + name;
    }

    public void addNode(XmlNode node) {
        nodes.add(node);
    }

    /** @return the first child with the name, or null. */
    public XmlNode findNode(String name) {
        for (XmlNode node : nodes) {
            // Exact match on the full name, prefix included; children without a name are skipped.
            if (node.name != null && node.name.equals(name)) {
                return node;
            }
        }
        return null;
    }

    public XmlNode getNode(int index) {
        // An index out of range throws IndexOutOfBoundsException.
        return nodes.get(index);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public boolean hasNodes() {
        return !nodes.isEmpty();
    }

    /** @return the value of the first child with the name, or null when there is none. */
    public String getNodeValue(String name) {
        XmlNode node = findNode(name);
        return node == null ? null : node.value;
    }

    /** Sets the attribute, replacing an attribute of the same name. */
    public void setAttribute(String name, String value) {
        for (String[] attr : attributes) {
            if (attr[0].equals(name)) {
                // A replaced attribute keeps its original position.
                attr[1] = value;
                return;
            }
        }
        attributes.add(new String[] { name, value });
    }

    /** Declares the namespace prefix (xmlns:prefix="uri"). */
    public void setNamespace(String prefix, String uri) {
        setAttribute("xmlns:" + prefix, uri);
    }

    private String out(String text) {
        // Plain XmlNode writes text and attribute values raw. Only nodes with escapeOnOutput
        // escape &, <, > and ". The apostrophe is never escaped here; attributes are always
        // written in double quotes.
        if (!escapeOnOutput) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (String[] attr : attributes) {
            // A null attribute value is written as "".
            sb.append(' ').append(attr[0]).append("=\"").append(out(attr[1] == null ? "" : attr[1])).append('"');
        }
        sb.append('>');
        // Text comes before the children. A null value writes no text, but start and end tags are
        // always both written, e.g. <res></res>, never self-closing.
        if (value != null) {
            sb.append(out(value));
        }
        for (XmlNode node : nodes) {
            // Each child applies its own escapeOnOutput, so a tree can mix raw and escaped nodes.
            node.write(sb);
        }
        // Names are never escaped.
        sb.append("</").append(name).append('>');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }
}
