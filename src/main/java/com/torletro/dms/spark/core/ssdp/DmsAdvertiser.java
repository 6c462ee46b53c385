package com.torletro.dms.spark.core.ssdp;

import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.NetUtil;
import com.torletro.dms.spark.util.RandomUtil;
import java.util.ArrayList;

/**
* Advertises a media server or media renderer over SSDP and answers M-SEARCH requests.
*/

public final class DmsAdvertiser implements Runnable
{     
    /**
     * Non-null only between a start that found a network and stop. start and stop treat it as the
     * running flag, and sending does nothing while it is null.
     */
    private SsdpSocket  responder = null;
    public String port = ""; 
    /**
     * Package-visible so Reply can compare ST against it. It also forms the USN prefix of every
     * notice and reply.
     */
    String deviceUuid = null;
    /**
     * Sent as CACHE-CONTROL max-age in seconds. With a 20-second repeat interval, listeners
     * receive many fresh alive notices before 1800 seconds run out.
     */
    private int    maxAge   = 1800;
    private int    notifyIntervalSec = 20;
    private String serverHeader = "Android, UPnP/1.0, Orbit Media Server/1.0.0"; 
    /**
     * Set by the constructor only for kind "DMS" or "DMR". For any other kind it stays null and
     * serviceTypes stays empty.
     */
    String  deviceType; 
    /**
     * Read by Reply as well as here. Its order sets the order of service notices and of ssdp:all
     * replies.
     */
    ArrayList serviceTypes = new ArrayList();
    private Thread advertiserThread = null;
    
    /**
     * Construct a SSDPDevice object with kind type and uuid.
     * @param kind device type
     * @param uuid uuid
     */
    public DmsAdvertiser( String kind, String uuid )
    {
        deviceUuid = uuid;
        // The kind match is case-sensitive: "DMS" adds two service types, "DMR" adds three.
        if( kind.equals("DMS")){
            this.addServiceType("urn:schemas-upnp-org:service:ContentDirectory:1");
            this.addServiceType("urn:schemas-upnp-org:service:ConnectionManager:1"); 
            deviceType = "urn:schemas-upnp-org:device:MediaServer:1"; 
        } else if( kind.equals("DMR") ){
            this.addServiceType("urn:schemas-upnp-org:service:AVTransport:1");
            this.addServiceType("urn:schemas-upnp-org:service:ConnectionManager:1"); 
            this.addServiceType("urn:schemas-upnp-org:service:RenderingControl:1");
            deviceType = "urn:schemas-upnp-org:device:MediaRenderer:1"; 
        }
    }
    
    public final void setPort(String portNumber)
    {
        port = portNumber;
    }
    
    @Override 
    protected final void finalize()
    {
    }
      
    public final void run()
    {
        try
        {
            // Each round waits 50 to 100 ms, then sends two bursts 100 ms apart. A burst is the
            // root device, the uuid, the device type and one notice per service type, so a DMS
            // sends 5 per burst and 10 per round. The round ends with a wait of notifyIntervalSec
            // seconds.
            while(!advertiserThread.isInterrupted())
            {
                //random start jitter
                Thread.sleep( RandomUtil.between(50, 100));
                
                //send alive 2 times  
                for(int i=0;i<2;i++){
                    sendNotify( "ssdp:alive", deviceUuid+"::upnp:rootdevice", "upnp:rootdevice");
                    sendNotify( "ssdp:alive", deviceUuid, deviceUuid);
                    sendNotify( "ssdp:alive", deviceUuid+"::" + deviceType, deviceType);
                    for(int j=0; j < serviceTypes.size(); j++){
                        sendNotify("ssdp:alive", deviceUuid+"::"+ serviceTypes.get(j).toString(), serviceTypes.get(j).toString());
                    }
                    Thread.sleep(100);
                }
                
                // wait
                Thread.sleep(notifyIntervalSec*1000);
            }
        }
        catch(InterruptedException e)
        {
            // An interrupt, as sent by stop, ends a sleep with InterruptedException. That leaves
            // the loop and ends run.
            Logger.error("SSDPDevice", e);    		
        }
    }
    
    /**
     * setup notify message with USN from thread
     *
     * @param nts: NTS
     * @param usn: USN
     * @param nt: NT
     */    
    private void sendNotify(String nts, String usn, String nt)
    {
        // Once stop has cleared the responder, no notice is built or sent.
        if(null != responder)
        {
            SsdpMessage notifyMessage = new SsdpMessage();        
            notifyMessage.setStartLine("NOTIFY * HTTP/1.1");   
            
            // Alive notices carry LOCATION, SERVER, CACHE-CONTROL and NT. Byebye notices carry
            // only HOST, NTS and USN.
            if(nts.equals("ssdp:alive")) {
                try{
                    notifyMessage.setHeader("LOCATION", "http://"+ this.getHost()+ ":"+ this.port + "/");
                    notifyMessage.setHeader("HOST","239.255.255.250:1900");
                    notifyMessage.setHeader("SERVER", serverHeader);                 
                    notifyMessage.setHeader("NTS", nts);
                    notifyMessage.setHeader("USN", usn);
                    notifyMessage.setHeader("CACHE-CONTROL","max-age=" + maxAge); 
                    notifyMessage.setHeader("NT", nt); 
                } catch(SsdpException e){
                    e.printStackTrace();
                }
            } else if(nts.equals("ssdp:byebye")) {
                try{
                    notifyMessage.setHeader("HOST","239.255.255.250:1900");
                    notifyMessage.setHeader("NTS", nts);
                    notifyMessage.setHeader("USN", usn);            
                }catch(SsdpException e){
                    e.printStackTrace();
                }
            }
        
            // Headers come from a HashMap, so their order in the packet is not fixed.
            String packet = notifyMessage.serialize();
            responder.sendMulticast( "239.255.255.250", packet );
        }   
    }
    
    private void sendByeBye()
    {
        // The full set is sent twice, 100 ms apart, because a multicast datagram can be lost.
        for(int i=0; i<2; i++){
            sendNotify("ssdp:byebye", deviceUuid+"::upnp:rootdevice", "upnp:rootdevice");
            sendNotify("ssdp:byebye", deviceUuid, deviceUuid);
            sendNotify("ssdp:byebye", deviceUuid+"::" + deviceType, deviceType);
            for(int j=0; j < serviceTypes.size(); j++){
                sendNotify("ssdp:byebye", deviceUuid+"::"+ serviceTypes.get(j).toString(), serviceTypes.get(j).toString());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }  
    }

    /**
     * The start function opens the SSDP socket and its receiver threads, sends byebye
     * messages and then starts the thread that periodically sends alive messages.
     */
    public final void start()
    {   
        //if already started, do nothing
        if( null != responder ){
            return;
        }

        boolean hasNetworks = false;
        // With no interface, nothing is opened and responder stays null, so a later start call can
        // try again.
        if( NetUtil.getInterfaceCount() > 0 ) {
            responder = new SsdpSocket( NetUtil.getInterfaceAddress() );

            // start the search responder and notify receiver threads of the socket
            StringBuffer socketName = new StringBuffer("");
            String socketIP = responder.getLocalAddress();
            if( socketIP != null && socketIP.length() > 0){
                socketName.append( responder.getLocalAddress() ).append( ':' );
                socketName.append( responder.socket.getLocalPort() ).append( " -> " );
                socketName.append( responder.getMulticastAddress() );
            }
            StringBuffer searchThreadName = new StringBuffer("SSDP Device Search Responder/").append(socketName.toString());
            // Both threads run SsdpSocket.run, which tells them apart by comparing
            // Thread.currentThread with these fields. Each field must therefore be set before its
            // thread starts.
            responder.searchResponderThread = new Thread(responder, searchThreadName.toString());
            responder.searchResponderThread.start();
            StringBuffer notifyThreadName = new StringBuffer("SSDP Notify Receiver/").append(socketName.toString());
            responder.notifyReceiverThread = new Thread(responder, notifyThreadName.toString());
            responder.notifyReceiverThread.start();
            hasNetworks  = true;
        }

        // set delegate for responding
        if( hasNetworks == true )
        {
            SearchHandler h_search = new SearchHandler( this );
            // The key must equal the upper-cased start line that SsdpSocket.dispatch looks up, so
            // a lower-case "m-search * http/1.1" also matches.
            responder.handlers.put("M-SEARCH * HTTP/1.1".toUpperCase(), h_search);
        }

        //thread name 
        if( !hasNetworks ){
            return;
        }
        StringBuffer  threadname = new StringBuffer("SSDP Device Advertiser/");
        String localIP = responder.getLocalAddress();
        if( localIP != null && localIP.length() > 0){
            threadname.append( responder.getLocalAddress() ).append( ':' );
            threadname.append( responder.socket.getLocalPort() ).append( " -> " );
            threadname.append( responder.getMulticastAddress() );
        }
             
        //send bye bye message first
        sendByeBye();

        //Thread
        advertiserThread = new Thread(this, threadname.toString());
        // run tests advertiserThread.isInterrupted in its loop, so the field is assigned before
        // this start.
        advertiserThread.start();       
    }

    /**
     * The stop function sends byebye messages and stops the advertiser thread,
     * the socket and its receiver threads.
     */  
    public final void stop()
    {   
        // if already stopped, forget it
        if(null == responder) return;
     
        //send bye bye
        sendByeBye();
        
        // The handler is removed after byebye is sent but before the threads stop, so searches
        // arriving from now on find no handler and get no reply.
        responder.handlers.remove("M-SEARCH * HTTP/1.1".toUpperCase());   
        
        //advertiser thread stop   
        if(advertiserThread != null ){
            // The interrupt wakes run from its sleep, and join waits until run has returned before
            // the field is cleared.
            advertiserThread.interrupt();
            try {
                advertiserThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            advertiserThread = null;
        }
        
        //responder stop
        if( null != responder ){
            // After close, each receiver loop in SsdpSocket.run ends on interrupt or when a
            // receive returns null. join then waits for each thread before its field is cleared.
            responder.close();
            if( responder.searchResponderThread != null ){
                responder.searchResponderThread.interrupt();
                try {
                    responder.searchResponderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                responder.searchResponderThread = null;
            }
            if( responder.notifyReceiverThread != null ){
                responder.notifyReceiverThread.interrupt();
                try {
                    responder.notifyReceiverThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                responder.notifyReceiverThread = null;
            }
            // Clearing the responder lets start open a fresh socket next time.
            responder = null;
        }
    }  
    
     /**
     * The addServiceType function adds a service type to be advertised.<br>
     * For example:
     * urn:schemas-upnp-org:service:ContentDirectory:1
     * urn:schemas-upnp-org:service:ConnectionManager:1
     * @param new_serviceType service type
     */
    private void addServiceType(String  new_serviceType)
    {
        serviceTypes.add(new_serviceType);
    }
    
   /**
     * Start sending M-SEARCH response
     *
     * @param ns: NS
     * @param remoteHost: Host
     * @param port: UDP Port
     */  
    final void sendSearchResponse(String ns, String remoteHost, int port)
    {   
        // Replies arriving after stop are dropped here.
        if( null == responder ){
            return;
        }
        
        // LOCATION points at the root path of the HTTP server on this socket's local address.
        String location = "http://" + getHost() + ":" + this.port  + "/";
        SearchResponse rspMsg = null;
        try{
            // ns is the search target being answered. SearchResponse decides whether the USN is
            // the uuid alone or uuid::ns.
            rspMsg = new SearchResponse(ns, deviceUuid, location, maxAge, serverHeader, "");    
        }catch(SsdpException e){
            e.printStackTrace();
        }
        responder.respond(remoteHost, port, rspMsg.serialize());
    }
    
    /**
     * The getHost function is utilized for obtaining the host information.
     * @return Host information.
     */
    private String getHost()
    {
        // Returns "" once stopped, so URLs built then would have an empty host.
        return null == responder ? "" : responder.getLocalAddress().toString();
    }
}
