/*
 * Answers UPnP AVTransport actions for the renderer, each starting with DmrEngine.checkArguments
 * and returning its non-null response unchanged. SetAVTransportURI, Play, Pause, Stop and Seek
 * also need DmrEngine.isRequestAllowed before they hand the request to the page through
 * DmrEngine.dispatchCallback. The Get* actions answer from DmrEngine's stored URI, metadata and
 * playback values. SetAVTransportURI stores the URI that Play later requires and that the Get*
 * actions report, so the order of calls matters. Variable updates go through change(), which
 * queues them for the next event.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.access.ActionResponse;
import com.torletro.dms.access.UPnPService;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;

import java.util.Timer;

/**
 * UPnP AVTransport:1 service of the renderer, with one instance (ID 0). Transport actions go to
 * the page; the Get* actions answer from the state the app copied into DmrEngine.
 */
public final class AVTransportService extends UPnPService {
    public static final String serviceType = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String path = "MediaRenderer_AVTransport";
    /**
     * This resolves to "MediaRenderer_AVTransport/scpd.xml", the service description placed under
     * the service path.
     */
    public static final String SCPDURL = path + "/scpd.xml";

    // Evented through LastChange.
    final StateVariable transportState = new StateVariable("TransportState", "CurrentTransportState", DmrEngine.getPlayState());
    final StateVariable transportStatus = new StateVariable("TransportStatus", "CurrentTransportStatus", DmrEngine.getPlayStatus());
    final StateVariable transportPlaySpeed = new StateVariable("TransportPlaySpeed", "CurrentSpeed", String.valueOf(DmrEngine.getPlaySpeed()));
    final StateVariable currentPlayMode = new StateVariable("CurrentPlayMode", "PlayMode", DmrEngine.getPlayMode());
    /**
     * The three URI variables start empty and are set only by SetAVTransportURI through change();
     * the others take their first value from DmrEngine when the service is built.
     */
    final StateVariable avTransportUri = new StateVariable("AVTransportURI", "CurrentURI", "");
    final StateVariable avTransportUriMetaData = new StateVariable("AVTransportURIMetaData", "CurrentURIMetaData", "");
    final StateVariable currentTrackUri = new StateVariable("CurrentTrackURI", "TrackURI", "");
    final StateVariable currentTrackDuration = new StateVariable("CurrentTrackDuration", "TrackDuration", DmrEngine.formatTime(DmrEngine.getDuration()));

    // super() is given the static bridge and controller UPnPService already holds, so a running
    // media server keeps its own.
    public AVTransportService() {
        super(uiInterface, controller);
        this.notifyIntervalMs = 200;
        // LastChange events use the AVT metadata namespace and run on this service's own named
        // timer.
        this.xmlNamespace = "urn:schemas-upnp-org:metadata-1-0/AVT/";
        this.timer = new Timer("AVT Eventing Timer");
        this.useLastChange = true;
        // Only these eight variables are registered for eventing.
        this.stateVariables.add(transportState);
        this.stateVariables.add(transportStatus);
        this.stateVariables.add(transportPlaySpeed);
        this.stateVariables.add(currentPlayMode);
        this.stateVariables.add(avTransportUri);
        this.stateVariables.add(avTransportUriMetaData);
        this.stateVariables.add(currentTrackUri);
        this.stateVariables.add(currentTrackDuration);
    }

    /** Sets a variable and sends it to the subscribers in the next LastChange event. */
    final void change(StateVariable variable, String value) {
        // A null value is stored as the empty string, so a missing metadata argument reads as ""
        // rather than null.
        variable.setValue(value == null ? "" : value);
        // The variable is queued before notifying so that the notification includes it.
        addPendingChange(variable);
        notifyPropertyChange();
    }

    public final ActionResponse SetAVTransportURI(ArgumentList input) {
        // All three arguments must be present; a failed check returns before any state or event is
        // touched.
        ActionResponse rsp = DmrEngine.checkArguments(input, 718, "InstanceID", "CurrentURI", "CurrentURIMetaData");
        if (rsp != null) return rsp;
        if (!DmrEngine.isRequestAllowed()) return DmrEngine.notAllowed();
        // The URI is kept in DmrEngine too, because Play and the Get* actions read it from there
        // and not from the state variables.
        DmrEngine.currentUri = DmrEngine.argument(input, "CurrentURI");
        DmrEngine.currentUriMetaData = DmrEngine.argument(input, "CurrentURIMetaData");
        change(avTransportUri, DmrEngine.currentUri);
        change(avTransportUriMetaData, DmrEngine.currentUriMetaData);
        // With a single track, the track URI always equals the transport URI.
        change(currentTrackUri, DmrEngine.currentUri);
        // The page is told only after the stored state and the queued events are updated.
        DmrEngine.dispatchCallback("SetAVTransportURI", input);
        return new ActionResponse();
    }

    public final ActionResponse Play(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 718, "InstanceID", "Speed");
        if (rsp != null) return rsp;
        if (!DmrEngine.isRequestAllowed()) return DmrEngine.notAllowed();
        // Play before any SetAVTransportURI fails with 701 and never reaches the page.
        if (DmrEngine.currentUri.length() == 0) return DmrEngine.error(701, "Transition not available");
        // Besides the action's arguments, the stored URI is passed as an extra CurrentURI pair so
        // the page knows what to play.
        DmrEngine.dispatchCallback("Play", input, "CurrentURI", DmrEngine.currentUri);
        return new ActionResponse();
    }

    public final ActionResponse Pause(ArgumentList input) {
        return forward("Pause", input);
    }

    public final ActionResponse Stop(ArgumentList input) {
        return forward("Stop", input);
    }

    /**
     * Unit and Target are only checked for presence; their values go to the page as received.
     */
    public final ActionResponse Seek(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 718, "InstanceID", "Unit", "Target");
        if (rsp != null) return rsp;
        if (!DmrEngine.isRequestAllowed()) return DmrEngine.notAllowed();
        DmrEngine.dispatchCallback("Seek", input);
        return new ActionResponse();
    }

    /**
     * This is the shared path for actions that need only InstanceID and carry no state of their
     * own.
     */
    private ActionResponse forward(String action, ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 718, "InstanceID");
        if (rsp != null) return rsp;
        if (!DmrEngine.isRequestAllowed()) return DmrEngine.notAllowed();
        DmrEngine.dispatchCallback(action, input);
        return new ActionResponse();
    }

    /**
     * Unlike the transport actions, the Get* actions skip isRequestAllowed, so any caller passing
     * the argument check can read the state.
     */
    public final ActionResponse GetTransportInfo(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 718, "InstanceID");
        if (rsp != null) return rsp;
        rsp = new ActionResponse();
        rsp.outArgs.addArgument("CurrentTransportState", DmrEngine.getPlayState());
        rsp.outArgs.addArgument("CurrentTransportStatus", DmrEngine.getPlayStatus());
        rsp.outArgs.addArgument("CurrentSpeed", String.valueOf(DmrEngine.getPlaySpeed()));
        return rsp;
    }

    public final ActionResponse GetPositionInfo(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 718, "InstanceID");
        if (rsp != null) return rsp;
        String position = DmrEngine.formatTime(DmrEngine.getPosition());
        rsp = new ActionResponse();
        // Track is "1" while a URI is set and "0" otherwise, matching NrTracks in GetMediaInfo.
        rsp.outArgs.addArgument("Track", DmrEngine.currentUri.length() > 0 ? "1" : "0");
        rsp.outArgs.addArgument("TrackDuration", DmrEngine.formatTime(DmrEngine.getDuration()));
        rsp.outArgs.addArgument("TrackMetaData", DmrEngine.currentUriMetaData);
        rsp.outArgs.addArgument("TrackURI", DmrEngine.currentUri);
        // RelTime and AbsTime carry the same formatted position, since the single track spans the
        // whole media.
        rsp.outArgs.addArgument("RelTime", position);
        rsp.outArgs.addArgument("AbsTime", position);
        rsp.outArgs.addArgument("RelCount", "2147483647");
        rsp.outArgs.addArgument("AbsCount", "2147483647");
        return rsp;
    }

    public final ActionResponse GetMediaInfo(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 718, "InstanceID");
        if (rsp != null) return rsp;
        rsp = new ActionResponse();
        rsp.outArgs.addArgument("NrTracks", DmrEngine.currentUri.length() > 0 ? "1" : "0");
        rsp.outArgs.addArgument("MediaDuration", DmrEngine.formatTime(DmrEngine.getDuration()));
        rsp.outArgs.addArgument("CurrentURI", DmrEngine.currentUri);
        rsp.outArgs.addArgument("CurrentURIMetaData", DmrEngine.currentUriMetaData);
        // No next URI is ever stored, so NextURI and its metadata are always empty.
        rsp.outArgs.addArgument("NextURI", "");
        rsp.outArgs.addArgument("NextURIMetaData", "");
        rsp.outArgs.addArgument("PlayMedium", "NETWORK");
        rsp.outArgs.addArgument("RecordMedium", "NOT_IMPLEMENTED");
        rsp.outArgs.addArgument("WriteStatus", "NOT_IMPLEMENTED");
        return rsp;
    }

    public final ActionResponse GetTransportSettings(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 718, "InstanceID");
        if (rsp != null) return rsp;
        rsp = new ActionResponse();
        // The play mode is read from DmrEngine on each call, the same source that seeded the
        // CurrentPlayMode variable.
        rsp.outArgs.addArgument("PlayMode", DmrEngine.getPlayMode());
        rsp.outArgs.addArgument("RecQualityMode", "NOT_IMPLEMENTED");
        return rsp;
    }
}
