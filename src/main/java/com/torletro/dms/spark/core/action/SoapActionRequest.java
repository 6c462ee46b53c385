package com.torletro.dms.spark.core.action;

import com.torletro.dms.spark.core.Argument;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.http.HttpMessage;
import com.torletro.dms.spark.xml.XmlNode;

/**
 * The SoapActionRequest class is inherited from the {@link ControlRequest} and serves as the Handling SOAP request objects.
 *
 */
public final class SoapActionRequest extends ControlRequest
{
    /**
     * Construct a SoapActionRequest object without any param for parsing from String/InputStream to Object model.
     */
    public SoapActionRequest()
    {
    }

    /**
     * Construct a SoapActionRequest object with {@link HttpMessage} object for parsing from
     * HttpMessage object to Object model.
     * @param msg HttpMessage object
     */
    public SoapActionRequest(HttpMessage msg)
    {
        set(msg);
    }

    /**
     * Takes the envelope's first child, then that node's first child. The children of that node
     * are read as the arguments. Returns null when either level is missing.
     */
    private XmlNode findArgumentNode()
    {
        XmlNode rootNode = super.getEnvelopeNode();
        if (rootNode != null) {
          if (rootNode.hasNodes()) {
            rootNode = rootNode.getNode(0);
          }
          else {
            rootNode = null;
          }
        }

        XmlNode argsNode = null;
        if (rootNode != null) {
          if (rootNode.hasNodes()) {
            argsNode = rootNode.getNode(0);
          }
        }
        return argsNode;
    }

    public final String getActionName() 
    {
        XmlNode argsNode = findArgumentNode();
        String name;
        if(null == argsNode){
            name = "";
        }
        else{
            // Strips a namespace prefix, so "u:Browse" gives "Browse". Without a colon, indexOf
            // gives -1, i becomes 0 and the whole name is kept.
            name = argsNode.name;
            if(null == name) name="";
            int i = name.indexOf(":") + 1;
            name = i < 0 ? "" : name.substring(i, name.length());  
        }
        return name;
    }

    /**
     * Returns the text after the first double quote up to the next '#', e.g. "urn:x#Browse" in
     * quotes gives urn:x. The result is empty when no '#' follows.
     */
    public final String getSoapAction()
    {   
        String soapAction = getHeaderValue("SOAPACTION", "\"", "\"");
        int m = soapAction.indexOf("\"") + 1;
        int n = soapAction.indexOf("#", m);
        return m == -1 || n == -1 ? "" : soapAction.substring(m, n);
    }

    /**
     * Each child of the action element becomes one Argument with that child's name and text. The
     * list is empty, never null, when no action element is found.
     */
    public final ArgumentList getArguments() 
    {
        ArgumentList arglist = new ArgumentList();
        XmlNode args = this.findArgumentNode();
        if(null != args){
            int count = args.getNodeCount();
            int i = 0;
            for(; i < count; i++){
                Argument arg = new Argument();
                XmlNode argNode = args.getNode(i);
                arg.setName(argNode.name);
                arg.setValue(argNode.value);
                arglist.add(arg);
            }
        }
        return  arglist;
    }
}
