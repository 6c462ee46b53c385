/*
 * Answers one M-SEARCH on a pool thread. It waits a random delay bounded by the MX header, then
 * sends unicast replies through DmsAdvertiser.sendSearchResponse to the sender's address and port.
 * SearchHandler creates one Reply per search and runs it on its executor.
 */
package com.torletro.dms.spark.core.ssdp;

import com.torletro.dms.spark.util.Logger;
import com.torletro.dms.spark.util.RandomUtil;

final class Reply implements Runnable
{
    final SearchHandler outer;
    SsdpMessage request = null;
    String searchTarget = null;
    int port = 0;

    public Reply( SearchHandler outer, SsdpMessage msg, String h, int p )
    {
        this.outer = outer;
        request = msg;
        // Despite the name, this holds the remote host that sent the search; it is used as the
        // reply destination.
        searchTarget = h;
        port = p;
    }

    public final void run()
    {
        String mx = request.getHeader( "MX" );
        String st = request.getHeader("ST");
        // A search missing MX or ST gets no reply; so does a non-numeric MX.
        if (mx == null || st == null)
        {
            return;
        }

        //random jitter
        int iJitter;
        try
        {
            iJitter = Integer.parseInt(mx);
        }
        catch (NumberFormatException e)
        {
            return;
        }
        // MX is clamped to 1 through 5 seconds: MX 10 becomes 5, and MX 0 or -2 becomes 1. With MX
        // 3, the delay is taken between 0 and 3000 ms.
        if (iJitter > 5)
        {
            iJitter = 5;
        }
        else if (iJitter <= 0)
        {
            iJitter = 1;
        }
        long delay = RandomUtil.between(0, iJitter*1000 );
        try{
            Thread.sleep(delay);
        }catch(InterruptedException e){
            Logger.error("SSDPDevice", e);
        }

        DmsAdvertiser device = outer.device;
        // ssdp:all gets one reply for the root device, the uuid, the device type and each service
        // type: five for a DMS. Any other ST gets at most one reply, echoing the ST, and only when
        // it names one of these. The three listed service URNs are accepted even when this device
        // does not advertise them.
        if (st.equalsIgnoreCase("ssdp:all"))
        {
            device.sendSearchResponse( "upnp:rootdevice", searchTarget, port );
            device.sendSearchResponse( device.deviceUuid, searchTarget, port );
            device.sendSearchResponse( device.deviceType, searchTarget, port );
            for (int i = 0; i < device.serviceTypes.size(); i++)
            {
                device.sendSearchResponse( device.serviceTypes.get(i).toString(), searchTarget, port );
            }
        }
        else if (st.equalsIgnoreCase("upnp:rootdevice") || st.equalsIgnoreCase(device.deviceUuid)
                || st.equalsIgnoreCase(device.deviceType)
                || st.equalsIgnoreCase("urn:schemas-upnp-org:service:AVTransport:1")
                || st.equalsIgnoreCase("urn:schemas-upnp-org:service:ConnectionManager:1")
                || st.equalsIgnoreCase("urn:schemas-upnp-org:service:RenderingControl:1")
                || device.serviceTypes.contains(st))
        {
            device.sendSearchResponse( st, searchTarget, port );
        }
    }
}
