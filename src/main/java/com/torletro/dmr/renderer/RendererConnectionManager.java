/*
 * Publishes the renderer as a sink only: SourceProtocolInfo is empty and SinkProtocolInfo lists
 * http-get formats for MP4 and 3GPP video, MPEG and MP4 audio, WAV, JPEG and PNG. GetProtocolInfo
 * returns both variables' arguments. Each variable is evented on its own in the event-1-0
 * namespace rather than through LastChange.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.access.ActionResponse;
import com.torletro.dms.access.UPnPService;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;

import java.util.Timer;

/**
 * UPnP ConnectionManager:1 service of the renderer: a sink for the formats the player takes.
 */
public final class RendererConnectionManager extends UPnPService {
    public static final String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";
    public static final String path = "MediaRenderer_ConnectionManager";
    public static final String SCPDURL = path + "/scpd.xml";

    private final StateVariable sourceProtocolInfo = new StateVariable("SourceProtocolInfo", "Source", "");
    private final StateVariable sinkProtocolInfo = new StateVariable("SinkProtocolInfo", "Sink",
            "http-get:*:video/mp4:*,http-get:*:video/3gpp:*,http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,"
            + "http-get:*:audio/x-wav:*,http-get:*:image/jpeg:*,http-get:*:image/png:*");
    /**
     * Only connection 0 is reported; nothing here adds others.
     */
    private final StateVariable connectionIds = new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");

    // super() is given the static bridge and controller UPnPService already holds, so a running
    // media server keeps its own.
    public RendererConnectionManager() {
        super(uiInterface, controller);
        this.notifyIntervalMs = 200;
        this.xmlNamespace = "urn:schemas-upnp-org:event-1-0";
        this.timer = new Timer("DMR CMS Eventing Timer");
        this.useLastChange = false;
        this.stateVariables.add(sourceProtocolInfo);
        this.stateVariables.add(sinkProtocolInfo);
        this.stateVariables.add(connectionIds);
    }

    /**
     * The input is not read, so any arguments, or none, give the same answer.
     */
    public final ActionResponse GetProtocolInfo(ArgumentList input) {
        ActionResponse rsp = new ActionResponse();
        rsp.outArgs.addArgument(sourceProtocolInfo.argument);
        rsp.outArgs.addArgument(sinkProtocolInfo.argument);
        return rsp;
    }
}
