/*
 * Serves Volume and Mute: get actions answer from DmrEngine's stored values, while set actions
 * validate, check permission, store through DmrEngine's setters and forward the call to the page.
 * Those setters call change here, which queues the variable for the next LastChange event, so
 * changes by a controller and by the app are evented alike. Errors: 402 for missing or malformed
 * arguments, 702 for an InstanceID other than 0, 601 for a volume out of range, 606 when control
 * is refused.
 */
package com.torletro.dmr.renderer;

import com.torletro.dms.access.ActionResponse;
import com.torletro.dms.access.UPnPService;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;

import java.util.Timer;

/**
 * UPnP RenderingControl:1 service of the renderer (instance 0, Master channel). Set actions keep
 * the new value and hand it to the page for the player.
 */
public final class RenderingControlService extends UPnPService {
    public static final String serviceType = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String path = "MediaRenderer_RenderingControl";
    public static final String SCPDURL = path + "/scpd.xml";

    /**
     * Initial values are read from DmrEngine at construction, so a new service starts from the
     * last stored volume and mute rather than fixed defaults.
     */
    final StateVariable volumeVar = new StateVariable("Volume", "CurrentVolume", String.valueOf(DmrEngine.getVolume()));
    final StateVariable muteVar = new StateVariable("Mute", "CurrentMute", DmrEngine.formatBoolean(DmrEngine.getMute()));

    // super() is given the static bridge and controller UPnPService already holds, so a running
    // media server keeps its own.
    public RenderingControlService() {
        super(uiInterface, controller);
        this.notifyIntervalMs = 200;
        this.xmlNamespace = "urn:schemas-upnp-org:metadata-1-0/RCS/";
        this.timer = new Timer("RCS Eventing Timer");
        this.useLastChange = true;
        this.stateVariables.add(volumeVar);
        this.stateVariables.add(muteVar);
    }

    /** Sets a variable and sends it to the subscribers in the next LastChange event. */
    final void change(StateVariable variable, String value) {
        // The value is set before queuing so the event carries the new one.
        variable.setValue(value);
        addPendingChange(variable);
        notifyPropertyChange();
    }

    public final ActionResponse GetVolume(ArgumentList input) {
        // Channel must be present but its value is not checked; every channel reads the same
        // volume.
        ActionResponse rsp = DmrEngine.checkArguments(input, 702, "InstanceID", "Channel");
        if (rsp != null) return rsp;
        rsp = new ActionResponse();
        rsp.outArgs.addArgument("CurrentVolume", String.valueOf(DmrEngine.getVolume()));
        return rsp;
    }

    /** DesiredVolume must be a whole number from 0 to 100. */
    public final ActionResponse SetVolume(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 702, "InstanceID", "Channel", "DesiredVolume");
        if (rsp != null) return rsp;
        int desired;
        try {
            // Whitespace is trimmed, so " 30 " gives 30, while "30.5" or "" give 402.
            desired = Integer.parseInt(DmrEngine.argument(input, "DesiredVolume").trim());
        } catch (NumberFormatException e) {
            return DmrEngine.error(402, "Invalid Args");
        }
        // Range is checked before permission, so 101 gets 601 even while control is refused.
        if (desired < 0 || desired > 100) return DmrEngine.error(601, "Argument Value Out of Range");
        if (!DmrEngine.isRequestAllowed()) return DmrEngine.notAllowed();
        // Stored and evented before the page is told; the callback's result is ignored, so the
        // controller gets success even with no bridge set.
        DmrEngine.setVolume(desired);
        DmrEngine.dispatchCallback("SetVolume", input);
        return new ActionResponse();
    }

    public final ActionResponse GetMute(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 702, "InstanceID", "Channel");
        if (rsp != null) return rsp;
        rsp = new ActionResponse();
        rsp.outArgs.addArgument("CurrentMute", DmrEngine.formatBoolean(DmrEngine.getMute()));
        return rsp;
    }

    /** DesiredMute is a UPnP boolean: 0/1, false/true or no/yes. */
    public final ActionResponse SetMute(ArgumentList input) {
        ActionResponse rsp = DmrEngine.checkArguments(input, 702, "InstanceID", "Channel", "DesiredMute");
        if (rsp != null) return rsp;
        String desired = DmrEngine.argument(input, "DesiredMute").trim();
        boolean on;
        // Words match in any case, so "TRUE" and "Yes" count; anything else, including "", gets
        // 402.
        if (desired.equals("1") || desired.equalsIgnoreCase("true") || desired.equalsIgnoreCase("yes")) {
            on = true;
        } else if (desired.equals("0") || desired.equalsIgnoreCase("false") || desired.equalsIgnoreCase("no")) {
            on = false;
        } else {
            return DmrEngine.error(402, "Invalid Args");
        }
        if (!DmrEngine.isRequestAllowed()) return DmrEngine.notAllowed();
        DmrEngine.setMute(on);
        DmrEngine.dispatchCallback("SetMute", input);
        return new ActionResponse();
    }
}
