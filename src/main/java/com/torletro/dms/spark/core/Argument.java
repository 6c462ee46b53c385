/*
 * Wraps an XmlNode named "argument" that holds one action argument: the name is kept as a child
 * "name" node, and the value is kept in an ArgumentValue attached through the node's userData. The
 * constructors fill both, and the getters read them back.
 */
package com.torletro.dms.spark.core;

import com.torletro.dms.spark.core.data.ArgumentValue;
import com.torletro.dms.spark.xml.XmlNode;

/**
 * The Argument class serves as the XmlNode's wrapper and is utilized for setting argument names and values.
 *
 */
public final class Argument
{
    @SuppressWarnings("unused")
    private Object placeholder = null;
    public XmlNode node = new XmlNode("argument");
    private XmlNode  lastNode = null;

    /**
     * Reuses an existing "name" child when there is one, so calling this again renames the
     * argument instead of adding a second name node.
     */
    public final void setName(String argname)
    {
        XmlNode name = this.node.findNode("name");
        if (name != null) {
            name.value = argname;
        }
        else {
          name = new XmlNode("name");
          name.value = argname;
          this.node.addNode(name);
        }
    }

    /**
     * Creates the ArgumentValue on first use and caches it in node.userData, so setValue and later
     * reads all share the same object.
     */
    public final ArgumentValue getValueNode()
    {
        ArgumentValue valueNode = (ArgumentValue) this.node.userData;
        if(null == valueNode)
        {
            valueNode = new ArgumentValue();
            valueNode.parentNode = this.node;
            this.node.userData = valueNode;
        }
        return valueNode;
    }

    public Argument()
    {
    }

    public Argument(String name, String value)
    {
        this();
        setName(name);
        setValue(value);
    }

    public Argument(String name, int value)
    {
        this();
        setName(name);
        // The int is stored as its decimal text, e.g. 42 becomes "42", and getIntValue parses it
        // back.
        setValue(Integer.toString(value));
    }

    public final void setValue(String value)
    {
        final ArgumentValue vnode = this.getValueNode();
        vnode.value = value;
    }

    /**
     * Any value that fails to parse gives 0, including null, "" and "12a". A result of 0 therefore
     * cannot be told apart from a stored "0".
     */
    public final int getIntValue()
    {
        final String value = this.getValueNode().value;
        int v = 0;
        try{
            v = Integer.parseInt(value);
        }
        catch(Exception e){
            v = 0;
        }
        return v;
    }

    public final String getName()
    {
        return this.node.getNodeValue("name");
    }
}
