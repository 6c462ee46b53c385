package com.torletro.dms.spark.core.ssdp;

import com.torletro.dms.spark.util.Logger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SsdpPacket
{
    /**
     * Names are stored as given. parse upper-cases them but setHeader does not, so getHeader needs
     * the exact case that was stored.
     */
    private HashMap headers = new HashMap();
    protected String  startLine = null;
    
     /**
     * Construct a SsdpPacket object without parameter for parsing from String object to Object model
     */
    public SsdpPacket()
    {
    }
    
    /**
     * Construct a SsdpPacket object for parsing from String object to Object model
     * @param packet packet string
     */ 
    public SsdpPacket(String packet)
    {
      parse(packet);
    }


    /**
     * Nothing is parsed, and startLine stays null, unless a CRLF follows a non-empty first line.
     * Header parsing stops at the first line with no ':' or a leading ':', which includes the
     * blank line before any body. A last header with no CRLF is dropped.
     */
    private void parse(String packet)
    {
        int start = packet.indexOf("\r\n");
        int end   = 0;

        if(start > 0) {
          startLine = packet.substring(0, start);
          start += 2;

          int length = packet.length();
          while(start < length) {
            end = packet.indexOf("\r\n", start);          
            if(end <= 0) {
              break;
            }
            String line = packet.substring(start, end);
            int index = line.indexOf(':');

            if(index <= 0) {
              break;
            }

            try {
              // Names are trimmed and upper-cased, and values are trimmed. A repeated header keeps
              // its last value.
              setHeader(line.substring(0, index).trim().toUpperCase(), line.substring(index+1, line.length()).trim());
            }
            catch(SsdpException e) {
                Logger.error("SSDPPacket", e);
            }

            start = end + 2;
          }
        }
    }
    
   /**
    * The serialize function builds the packet text from the start line and the headers.
    * @return Packet's content.
    */
    public final String serialize()
    {
        // Output is the start line, one name:value line per header with no space after the colon,
        // then an empty line. A null start line gives an empty first line.
        StringBuilder stringBuffer = (null == startLine) ? (new StringBuilder()) : (new StringBuilder(startLine));
        stringBuffer.append("\r\n");
        StringBuilder msg = stringBuffer;
       
        
        for(Iterator headerIterator = headers.entrySet().iterator(); headerIterator.hasNext();){
            Map.Entry entry = (Map.Entry)headerIterator.next();
            msg.append((String)entry.getKey());
            msg.append(":");
            msg.append((String)entry.getValue());
            msg.append("\r\n");
        }
        
        msg.append("\r\n");
        return msg.toString();
    }
    
    
   /**
    * The getHeader function is utilized for obtaining header's information and requires header's name trim(), toUpperCase() 
    * parameter string to specify the header.
    * @param name Header's string information.
    * @return Header value if found or null otherwise.
    */
    public final String getHeader(String name)
    {
        // Exact-case lookup that returns null when the header is absent.
        return (String)headers.get(name);
    }
    
   /**
    * The setHeader function is utilized for updating a specific header field with a specified value.
    * @param name header name
    * @param value header value
    * @throws SsdpException if the name is null or empty
    */
    public final void setHeader(String name, String value) throws SsdpException
    {
        // Null values are accepted and are serialized as the text "null".
        if(name == null || name.length() == 0)
        {
            throw new SsdpException("SSDPPacket", SsdpErrorCode.INVALID_ARGUEMENT,"Invalid argument: name");
        } else
        {
            headers.put(name, value);
            return;
        }
    }
    
   /**
    * The getStartLine function is utilized for defining the message type and the start line.
    * @return First line of start string.
    */
    public final String getStartLine()
    {
        return startLine;
    }
    
   /**
    * The setStartLine function is utilized for configuring a new start line string.
    * @param first_line the new start line string
    */
    public final void setStartLine(String first_line)
    {
        startLine = first_line;
   }
}
