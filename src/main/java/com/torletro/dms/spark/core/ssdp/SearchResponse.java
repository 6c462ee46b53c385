/*
 * Builds the unicast "HTTP/1.1 200 OK" reply to an M-SEARCH from the search target, USN, location,
 * lifetime, server string and EXT value.
 */
package com.torletro.dms.spark.core.ssdp;

/**
* M-SEARCH response created according to the input arguments
*/
public final class SearchResponse extends SsdpPacket
{
    public SearchResponse( String ns, String usn, String location, int maxAge, String server, String ext) throws SsdpException
    {
        super();
        this.setStartLine( "HTTP/1.1 200 OK" );
        this.setHeader( "ST", ns );
        // When the target is the uuid itself, USN is the uuid alone; otherwise it is joined with
        // "::". For example, uuid:x with upnp:rootdevice gives uuid:x::upnp:rootdevice.
        if( usn.equals(ns) ){
           this.setHeader( "USN", usn );
        }else{
           this.setHeader( "USN", usn + "::" + ns );
        }
        this.setHeader( "LOCATION", location );
        this.setHeader( "CACHE-CONTROL", "max-age=" + maxAge);
        this.setHeader( "SERVER", server );
        this.setHeader( "EXT", ext );
    }
}
