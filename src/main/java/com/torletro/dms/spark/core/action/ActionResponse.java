/*
 * Builds the SOAP reply to an action. It sets status 200, adds a "u:<action>Response" element in
 * the service's namespace under the body node, and adds one child element for each output argument
 * before setting the envelope as the message content.
 */
package com.torletro.dms.spark.core.action;

import com.torletro.dms.spark.core.Argument;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.xml.XmlNode;

public final class ActionResponse extends ControlResponse
{
    public ActionResponse()
    {
        setHeader("EXT", "");
    }

    public final void writeResponse(String actionName, String serviceType, ArgumentList arglist)
    {
        statusCode = 200;
        XmlNode rootNode = this.getBodyNode();
        XmlNode actionNode = new XmlNode("u:" + actionName + "Response");
        actionNode.setAttribute("xmlns:u", serviceType);
        int i = 0;
        for(int count = arglist.size(); i < count; i++)
        {
            Argument argument = arglist.getArgument(i);
            String direction = argument.node.getNodeValue("direction");
            // An argument without a "direction" child is treated as output. Only a direction equal
            // to "in", ignoring case, is left out of the reply.
            boolean isOutArg = null == direction ? true : !direction.equalsIgnoreCase("in");
            if(isOutArg)
            {
                XmlNode xmlnode = new XmlNode();
                xmlnode.name = argument.getName();
                xmlnode.value = argument.getValueNode().value;
                actionNode.addNode(xmlnode);
            }
        }

        // The action element is attached only after all its argument children are added. The whole
        // envelope is then set as the content.
        rootNode.addNode(actionNode);
        this.setContent(envelopeNode);
    }
}
