package com.torletro.dms.spark.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Parses a document (a SOAP envelope, a description) into an XmlNode tree on the platform's
 * XmlPullParser. Names keep their prefix; a leaf's value is its unescaped text ("" when empty).
 */
public class XmlParser {

    /** @return the root node, or null when the text is not well-formed XML. */
    public XmlNode parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespaces are not processed. Names keep their prefix ("s:Envelope"), and xmlns
            // declarations stay ordinary attributes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(text));
            XmlNode root = null;
            java.util.ArrayDeque<XmlNode> stack = new java.util.ArrayDeque<XmlNode>();
            StringBuilder textBuf = new StringBuilder();
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    XmlNode node = new XmlNode(parser.getName());
                    // Starts as "", so an element with no text gets "" rather than null.
                    node.value = "";
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (stack.isEmpty()) {
                        // The first start tag is the root; later nodes hang under the node on top
                        // of the stack.
                        root = node;
                    } else {
                        stack.peek().addNode(node);
                    }
                    stack.push(node);
                    // Text is collected from scratch at every start and end tag. A leaf thus gets
                    // exactly the text between its own tags.
                    textBuf.setLength(0);
                } else if (ev == XmlPullParser.TEXT) {
                    // Text may come in several events, and the parser has already resolved
                    // entities, so the pieces are appended.
                    textBuf.append(parser.getText());
                } else if (ev == XmlPullParser.END_TAG) {
                    XmlNode node = stack.pop();
                    // Only leaves get text. An element with children keeps "" even if text
                    // surrounds them.
                    if (!node.hasNodes()) {
                        node.value = textBuf.toString();
                    }
                    textBuf.setLength(0);
                }
            }
            return root;
        } catch (XmlPullParserException e) {
            // Malformed input gives null, not a partial tree.
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
