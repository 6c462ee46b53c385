package com.torletro.dms.spark.upnp.event;

import com.torletro.dms.spark.core.event.Subscription;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.xml.XmlNode;

/** A GENA NOTIFY request sent to a subscriber (send(host, port) delivers it). */
public class NotifyRequest extends HttpRequest {

    public void setHost(String host, int port) {
        // A negative port means 80, so Subscriber's default of -1 gives "host:80".
        setHeader("HOST", host + ":" + (port < 0 ? 80 : port));
    }

    public void setSid(String sid) {
        setHeader("SID", Subscription.toSidHeader(sid));
    }

    public void setTimeout(long seconds) {
        setHeader("TIMEOUT", Subscription.toTimeoutHeader(seconds));
    }

    /** Sets the document (an e:propertyset) as the body, after the XML declaration. */
    public void setContent(XmlNode node) {
        // The body starts with the XML declaration and a CRLF, then the serialized node.
        setContent("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + node.toString());
    }
}
