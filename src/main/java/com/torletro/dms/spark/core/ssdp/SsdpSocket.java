package com.torletro.dms.spark.core.ssdp;

import com.torletro.dms.spark.util.Logger;
import java.net.DatagramPacket;
import java.util.HashMap;

/**
 * One socket shared by two threads. run passes each received packet to the handler registered for
 * its upper-cased start line.
 */
public final class SsdpSocket extends HttpMuSocket implements Runnable
{  
    /**
     * Each thread writes only its own text and message pair. Both are cleared after a successful
     * dispatch.
     */
    String  searchMessageText;
    String  notifyMessageText;
    SsdpMessage searchMessage;
    SsdpMessage notifyMessage;

    HashMap handlers = new HashMap();
    Thread searchResponderThread = null;
    Thread notifyReceiverThread = null;
    
   /**
    * Construct an SSDPMUSocket object.
    * @param interfaceAddress interface address string, the address format isn't limited
    * @param group group address string, the address format must be the combination of number and '.'
    */ 
    private SsdpSocket( String interfaceAddress, String group
    ) {
        super( interfaceAddress, group);
    }   

    /**
     * Construct a SSDPMUSocket object. The default group address is "239.255.255.250"(The combination of number and '.')
     *
     * @param interfaceAddress Interface address string. The address format isn't limited
     */
    public SsdpSocket( String interfaceAddress )
    {
        this( interfaceAddress, "239.255.255.250" );
    }

    public final void run()
    {            
        Thread mThread = Thread.currentThread();

        // The loop is chosen by thread identity. A thread that matches neither field returns at
        // once.
        if( searchResponderThread == mThread)
        {
        	while( false == searchResponderThread.isInterrupted() )
            {
            	Thread.yield();
            	DatagramPacket msPacket = receiveSearchPacket();
                // A null packet ends the loop for good. The check below then fails and the thread
                // exits.
                if( null == msPacket){
                    Logger.info( "SSDPMUScoket", "mSearchResponderThread null packet" );
                    break;
            	}
            	
                try {
                    // Decoded with the platform default charset, using only the received length of
                    // the buffer.
                    searchMessageText = new String( msPacket.getData(), 0, msPacket.getLength() );
                    searchMessage = new SsdpMessage(searchMessageText);            
                    dispatch( searchMessage, msPacket.getAddress().getHostAddress(), msPacket.getPort());
                    searchMessageText = null;
                    searchMessage = null;           
                } catch (SsdpException e) {
                    e.printStackTrace();
                }
            }
        }

        if( notifyReceiverThread == mThread)
        {
        	while( false == notifyReceiverThread.isInterrupted() )
            {
            	Thread.yield();
            	DatagramPacket mnPacket = receiveNotifyPacket();
            	if( null == mnPacket ){
            	    Logger.info( "SSDPMUScoket", "mSearchNotifyThread null packet" );
            		break;
            	}

                try {
                    notifyMessageText = new String( mnPacket.getData(), 0, mnPacket.getLength() );
                    notifyMessage = new SsdpMessage(notifyMessageText);            
                    dispatch( notifyMessage, mnPacket.getAddress().getHostAddress(), mnPacket.getPort());
                    notifyMessageText = null;
                    notifyMessage = null;           
                } catch (SsdpException e) {
                    e.printStackTrace();
                }
            }
        }  
    }
    
   /**
    * The dispatch function is utilized for handling SSDP Responder packet.
    * @param requestMessage SSDP search message.
    * @param remoteHost host.
    * @param port port.
    */
    private void dispatch( SsdpMessage requestMessage, String remoteHost, int port )
    {
        String startLine = requestMessage.getStartLine();
        // The lookup uses the whole upper-cased start line. "m-search * http/1.1" therefore
        // matches the M-SEARCH key, but the same line with extra spaces does not.
        startLine = startLine.toUpperCase();
        ResponseHandler handler = (ResponseHandler) handlers.get(startLine);
        
        if(null != handler){
            // Runs on the receiving thread. Notify messages reach a handler only if one is
            // registered for their start line.
            handler.onSearch( requestMessage, remoteHost, port );
        }
    }

    /** 
     * Sends data to the destination host using this UDP Socket
     * @param remoteHost remote host address string
     * @param remotePort remote port number
     * @param data data
     */ 
    @Override
    public final boolean send(String remoteHost, int remotePort, String data)
    {
        return super.send(remoteHost,remotePort,data);
    }
}
