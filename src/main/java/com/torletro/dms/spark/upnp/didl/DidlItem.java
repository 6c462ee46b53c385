package com.torletro.dms.spark.upnp.didl;

import com.torletro.dms.spark.xml.XmlElement;

/**
 * A DIDL-Lite item: id, parentID, restricted, its upnp:class, its res element (URL and
 * attributes) and its properties ("res@x" keys become attributes of res).
 */
public class DidlItem extends XmlElement {

    /**
     * One res element shared by every call. Attributes set before setResource are kept, but res is
     * written only once setResource has run.
     */
    private final XmlElement res = new XmlElement("res");

    private boolean resAdded = false;

    public DidlItem(String id, String parentId) {
        super("item");
        setAttribute("id", id);
        setAttribute("parentID", parentId);
        // restricted is always "1".
        setAttribute("restricted", "1");
    }

    public void setUpnpClass(String upnpClass) {
        XmlElement element = new XmlElement("upnp", "class");
        element.setText(upnpClass);
        addChild(element);
    }

    public void setResource(String url) {
        res.setText(url);
        // res is added once, at its first setResource. Later calls change only its URL, so it
        // keeps its first position among the children.
        if (!resAdded) {
            addChild(res);
            resAdded = true;
        }
    }

    public void setResourceAttribute(String name, String value) {
        res.setAttribute(name, value);
    }

    /** Adds the property as a child element (or a res attribute); a null value is left out. */
    public void addProperty(String key, String value) {
        if (value == null) {
            return;
        }
        if (key.startsWith("res@")) {
            // Strips "res@". "res@size" with "1024" gives size="1024" on res.
            setResourceAttribute(key.substring(4), value);
            return;
        }
        // Any other key becomes the element name as given, prefix included (e.g. "dc:title").
        XmlElement element = new XmlElement(key);
        element.setText(value);
        addChild(element);
    }
}
