package com.torletro.dms.spark.upnp.control;

import com.torletro.dms.spark.core.Argument;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.core.action.ControlResponse;
import com.torletro.dms.spark.upnp.UPnPError;
import com.torletro.dms.spark.xml.XmlNode;

/**
 * The answer to a SOAP action: its out arguments (u:ActionResponse), or a UPnP error as an
 * s:Fault with status 500. Argument values are written as given (callers escape them).
 */
public class SoapResponse extends ControlResponse {

    public SoapResponse() {
        // The UPnP control response carries an EXT header with an empty value.
        setHeader("EXT", "");
    }

    /**
     * Status 200 and a u:<action>Response element whose u prefix is bound to the service type. It
     * gets one child per argument, in list order.
     */
    public void setResponse(String actionName, String serviceType, ArgumentList arguments) {
        statusCode = 200;
        XmlNode action = new XmlNode("u", actionName + "Response");
        action.setNamespace("u", serviceType);
        for (int i = 0; i < arguments.size(); i++) {
            Argument argument = arguments.getArgument(i);
            XmlNode node = new XmlNode(argument.getName());
            // Only the value is copied. The child is a fresh node named after the argument, so the
            // argument's own node is never placed in the body.
            node.value = argument.getValueNode().value;
            action.addNode(node);
        }
        getBodyNode().addNode(action);
        setContent(envelopeNode);
    }

    /** Answers with the UPnP error code and its description. */
    public void setError(int code, String description) {
        // Per UPnP control, the SOAP fault is always s:Client with faultstring "UPnPError". The
        // code and description go inside detail/UPnPError.
        statusCode = 500;
        XmlNode fault = new XmlNode("s", "Fault");
        XmlNode faultCode = new XmlNode("faultcode");
        faultCode.value = "s:Client";
        XmlNode faultString = new XmlNode("faultstring");
        faultString.value = "UPnPError";
        XmlNode detail = new XmlNode("detail");
        XmlNode error = new XmlNode("UPnPError");
        // Written as a plain attribute, so UPnPError and its children are in the control
        // namespace.
        error.setAttribute("xmlns", "urn:schemas-upnp-org:control-1-0");
        XmlNode errorCode = new XmlNode("errorCode");
        errorCode.value = Integer.toString(code);
        XmlNode errorDescription = new XmlNode("errorDescription");
        errorDescription.value = description;
        error.addNode(errorCode);
        error.addNode(errorDescription);
        detail.addNode(error);
        fault.addNode(faultCode);
        fault.addNode(faultString);
        fault.addNode(detail);
        getBodyNode().addNode(fault);
        setContent(envelopeNode);
    }

    /** Answers with the UPnP error code and its standard description. */
    public void setStatusCode(int code) {
        // The description comes from UPnPError's table for the code.
        setError(code, UPnPError.getDescription(code));
    }
}
