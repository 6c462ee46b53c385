package com.torletro.dms.spark.core;

import com.torletro.dms.spark.common.Settings;
import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.xml.XmlParser;

/**
 * The UPnP class provides utility functions like generate UUID and produce product-specific server name.
 * Also, The UPnP utility is one of the core classes since it provides the default XmlParser utility for all of
 * the following modules.
 *
 */
public final class UPnP
{

    /*
     * UUID's hex string length
     */
    private static int hexWidth = 4;

    /**
    * @return The product-specific server string: OS name/OS version followed by the UPnP version and product.
    */

    public static final String getServerName()
    {
      String server = System.getProperty("os.name") 
       + "/" + System.getProperty("os.version") + " UPnP/1.0 "
       + "Orbit/1.0";
      return server;
    }

    /**
     * Keeps the low 16 bits and left-pads to hexWidth lowercase digits, e.g. 0x1234ABCD gives
     * "abcd" and 0x0F gives "000f". The mask keeps the value non-negative, so no minus sign
     * appears.
     */
    private static final String toPaddedHex(int v)
    {
      v = v & 0xFFFF;
      String hexString = Integer.toString(v,16); 
      int p = hexWidth-hexString.length();
      String pad = "";
      for (int i=0; i<p; i++)
      {
        pad = pad + "0";
      }
      return pad + hexString;
    }

    /**
     * @return A UUID string built from the current time and a random value.
     */
    public static final String generateUuid()
    {
        long t = System.currentTimeMillis();
        long r = (long)(System.currentTimeMillis()*Math.random());
        // Groups are 8, 4, 4, 4 and 12 hex digits, giving the usual UUID string layout. Each
        // four-digit piece comes from 16 bits of the time or of r.
        StringBuffer b = new StringBuffer();
        b.append(toPaddedHex((int)t));
        b.append(toPaddedHex((int)(t>>16)));
        b.append("-");
        b.append(toPaddedHex((int)(t>>32)));
        b.append("-");
        b.append(toPaddedHex((int)t>>48));
        b.append("-");
        b.append(toPaddedHex((int)(r)));
        b.append("-");
        b.append(toPaddedHex((int)(r>>16)));
        b.append(toPaddedHex((int)(t>>32)));
        b.append(toPaddedHex((int)(r>>48)));        
        return b.toString();
    }
    private static XmlParser xmlParser;

    /**
     * Tries to load the adequate XML parser based on the following order:
     * <ol>
     *    <li>the class named by the system property com.torletro.dms.spark.upnp.xml.parser</li>
     *    <li>com.torletro.dms.spark.xmlparser.XmlPullParser</li>
     *    <li>com.torletro.dms.spark.xmlparser.JaxpParser</li>
     * </ol>
     *
     * @return An instance of {@link XmlParser} interface.
     */
    public static final XmlParser getXmlParser()
    {
        // The first successful load is cached here and also published to Settings.xmlParser. Later
        // calls return the cached instance.
        if(null == xmlParser)
        {
            xmlParser = loadDefaultXmlParser();
            if(null != xmlParser)
            {
                Settings.xmlParser = xmlParser;
            }
            else
            {
                // Throws rather than returning null, so callers never receive a null parser.
                throw new RuntimeException("No XML parser defined. And unable to laod any. \n"
                        + "Try to invoke UPnP.setXMLParser before UPnP.getXMLParser");
            }
        }
        return xmlParser;
    }

    private static XmlParser loadDefaultXmlParser()
    {
        // If the system property is unset, its entry is null and the loop skips it, so the two
        // built-in class names are the fallback in this order.
        String[] xmlparsers = new String[] {
                System.getProperty("com.torletro.dms.spark.upnp.xml.parser"),
                "com.torletro.dms.spark.xmlparser.XmlPullParser",
                "com.torletro.dms.spark.xmlparser.JaxpParser",
        };

        for (int i = 0; i < xmlparsers.length; i++)
        {
            String xmlparser = xmlparsers[i];
            if(null != xmlparser)
            {
                XmlParser parser = null;
                try
                {
                    // Throwable is caught so that a missing class, a failing constructor or a
                    // class that is not an XmlParser (ClassCastException) only moves on to the
                    // next candidate.
                    parser = (XmlParser) Class.forName(xmlparser).newInstance();
                    Logger.info(UPnP.class.getSimpleName(), "[loadDefaultXMLParser] Use xmlparser: " + xmlparser);
                    return parser;
                }
                catch (Throwable e)
                {
                    Logger.info(UPnP.class.getSimpleName(), "[loadDefaultXMLParser] Unable to load " + xmlparser + " due to " + e);
                }
            }
        }
        // Reached only when no candidate could be instantiated.
        return null;
    }
}
