package com.torletro.dms.spark.core.action;

import com.torletro.dms.spark.http.HttpResponse;
import com.torletro.dms.spark.xml.XmlNode;

/**
 * A SOAP control response: an HTTP response whose body is the s:Envelope built here.
 */
public class ControlResponse extends HttpResponse {

    public XmlNode envelopeNode;

    public ControlResponse() {
        envelopeNode = new XmlNode("s", "Envelope");
        envelopeNode.setNamespace("s", "http://schemas.xmlsoap.org/soap/envelope/");
        envelopeNode.setAttribute("s:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
        // Body must stay the first child, because getBodyNode reads node 0.
        envelopeNode.addNode(new XmlNode("s", "Body"));
        setContentType("text/xml; charset=\"utf-8\"");
    }

    public final XmlNode getBodyNode() {
        return envelopeNode.getNode(0);
    }

    /** Sets the document as the body, after the XML declaration. */
    public final void setContent(XmlNode node) {
        // Writes the XML declaration, then CRLF, before the document.
        setContent("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + node.toString());
    }
}
