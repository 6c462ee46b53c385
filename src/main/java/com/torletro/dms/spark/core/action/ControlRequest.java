package com.torletro.dms.spark.core.action;

import com.torletro.dms.spark.http.HttpMessage;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.xml.XmlNode;
import com.torletro.dms.spark.xml.XmlParser;

/**
 * A SOAP control request: an HTTP request whose body is a SOAP envelope.
 */
public class ControlRequest extends HttpRequest {

    private XmlNode envelope = null;

    public ControlRequest() {
    }

    public ControlRequest(HttpRequest request) {
        super(request);
    }

    /** Takes the headers and body of the message (and the line and connection of a request). */
    public final void set(HttpMessage msg) {
        // Only a request carries a method, uri and connection. From a response, only headers and
        // body are taken and the request line is kept.
        if (msg instanceof HttpRequest) {
            HttpRequest r = (HttpRequest) msg;
            method = r.method;
            uri = r.uri;
            connection = r.connection;
        }
        // Headers are replaced, not merged.
        headers.clear();
        headers.addAll(msg.getHeaders());
        setContent(msg.getContent(), true);
        // Cleared so the next getEnvelopeNode parses the new body.
        envelope = null;
    }

    /** @return the parsed s:Envelope, or null when the body is not XML. */
    public final XmlNode getEnvelopeNode() {
        // Parsed once and cached. A body that does not parse leaves null, so it is parsed again on
        // each call.
        if (envelope == null) {
            envelope = new XmlParser().parse(getContentString());
        }
        return envelope;
    }

    /** @return the header's value enclosed in open and close ("" when the header is absent). */
    public final String getHeaderValue(String name, String open, String close) {
        String value = getHeader(name);
        if (value == null) {
            return "";
        }
        value = value.trim();
        if (!value.startsWith(open)) {
            value = open + value;
        }
        // Example: with open and close both a double quote, urn#Play becomes "urn#Play". A lone
        // quote only passes both checks, so the length test still adds the close and gives two
        // quotes.
        if (!value.endsWith(close) || value.length() == open.length()) {
            value = value + close;
        }
        return value;
    }
}
