package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.core.Argument;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.core.action.ControlRequest;
import com.torletro.dms.spark.http.HttpRequest;
import com.torletro.dms.spark.xml.XmlNode;

/**
 * A SOAP action request received by a service: the action (first child of s:Body), its
 * arguments, the service type of its SOAPACTION header, and the client's MAC address once known.
 */
public class ActionRequest extends ControlRequest {

    /**
     * Empty until the MAC address is known.
     */
    public String macAddress = "";

    public ActionRequest(HttpRequest request) {
        super(request);
    }

    /** @return the action element in s:Body, or null. */
    private XmlNode findActionNode() {
        XmlNode envelope = getEnvelopeNode();
        if (envelope == null) {
            return null;
        }
        for (int i = 0; i < envelope.getNodeCount(); i++) {
            XmlNode body = envelope.getNode(i);
            // Matched by local name, so Body with any prefix or none; Header and other children
            // are passed over.
            if (body.name != null && (body.name.equals("Body") || body.name.endsWith(":Body"))) {
                // Only the first child is taken as the action; an empty Body gives null.
                return body.hasNodes() ? body.getNode(0) : null;
            }
        }
        return null;
    }

    /** @return the action's name without its prefix ("" when there is none). */
    public String getActionName() {
        XmlNode action = findActionNode();
        if (action == null || action.name == null) {
            return "";
        }
        // "u:Browse" gives "Browse"; with no colon indexOf is -1, so the whole name is kept.
        return action.name.substring(action.name.indexOf(':') + 1);
    }

    /** @return the service type of the SOAPACTION header ("urn:...#Action"). */
    public String getServiceType() {
        String soapAction = getHeader("SOAPACTION");
        if (soapAction == null) {
            return "";
        }
        // Quotes are removed, then everything from '#' on: "\"urn:x:service:Y:1#Browse\"" gives
        // "urn:x:service:Y:1".
        soapAction = soapAction.trim().replace("\"", "");
        int hash = soapAction.indexOf('#');
        return hash < 0 ? soapAction : soapAction.substring(0, hash);
    }

    /** @return one Argument per child of the action element (an empty list when there is none). */
    public ArgumentList getArguments() {
        ArgumentList list = new ArgumentList();
        XmlNode action = findActionNode();
        if (action != null) {
            for (int i = 0; i < action.getNodeCount(); i++) {
                XmlNode arg = action.getNode(i);
                // Names keep any prefix; a child with no text gives "" as its value.
                list.addArgument(arg.name, arg.value == null ? "" : arg.value);
            }
        }
        return list;
    }
}
