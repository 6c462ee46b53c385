/*
 * Implements a UPnP ConnectionManager service for the media server, answering three query actions
 * from class-wide state variables. The constructor sets eventing fields inherited from UPnPService
 * and adds the sink protocol list, source protocol list and connection ID list to stateVariables;
 * in this class the other variables are used only as output arguments. GetCurrentConnectionInfo
 * checks its single ConnectionID argument against the one advertised connection ID before
 * returning per-connection values. updateProtocolInfo replaces the ProtocolInfo value that those
 * responses report.
 */
package com.torletro.dms.access;

import com.torletro.jsbridge.JsBridge;
import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.UPnPError;

import java.util.Timer;

public final class ConnectionManagerService extends UPnPService {

	// Service description
	public static final String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";
	public static final String controlURL = "MediaServer_ConnectionManager/control";
	public static final String eventSubURL = "MediaServer_ConnectionManager/event";
	public static final String SCPDURL = "MediaServer_ConnectionManager/scpd.xml";

	// State variables
	private static final StateVariable sinkProtocolInfo = new StateVariable("SinkProtocolInfo", "Sink", "");
	// Protocol info entries have the form http-get:*:<MIME type>:<additional fields>
	private static final StateVariable sourceProtocolInfo = new StateVariable("SourceProtocolInfo", "Source",
		"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01," +
		"http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01," +
		"http-get:*:image/png:DLNA.ORG_PN=PNG_LRG," +
		"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG," +
		"http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01," +
		"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01," +
		"http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01,");
	/**
	 * The default value 0 is the only connection ID this service advertises, and
	 * GetCurrentConnectionInfo accepts exactly this string.
	 */
	private static final StateVariable connectionIds = new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");
	private static final StateVariable rcsId = new StateVariable("CurrentConnectionIDs", "RcsID", "-1");
	private static final StateVariable avTransportId = new StateVariable("A_ARG_TYPE_AVTransportID", "AVTransportID", "-1");
	/**
	 * Static, so a value set through updateProtocolInfo is seen by every instance of this service
	 * and by every later response.
	 */
	private static final StateVariable protocolInfo = new StateVariable("A_ARG_TYPE_ProtocolInfo", "ProtocolInfo", "");
	private static final StateVariable peerConnectionManager = new StateVariable("A_ARG_TYPE_ConnectionManager", "PeerConnectionManager", "");
	private static final StateVariable peerConnectionId = new StateVariable("A_ARG_TYPE_ConnectionID", "PeerConnectionID", "-1");
	private static final StateVariable direction = new StateVariable("A_ARG_TYPE_Direction", "Direction", "Output");
	private static final StateVariable connectionStatus = new StateVariable("A_ARG_TYPE_ConnectionStatus", "Status", "Unknown");


	public ConnectionManagerService(final JsBridge jsBridge, final MediaServer mediaServer) {
		super(jsBridge, mediaServer);
		this.notifyIntervalMs = 200;
		this.xmlNamespace = "urn:schemas-upnp-org:event-1-0" + "/CMS/";
		this.timer = new Timer("RCS Eventing Timer");

		this.useLastChange = false;

		// State variables
		this.stateVariables.add(sinkProtocolInfo);
		// Only these three variables are added to stateVariables; the A_ARG_TYPE variables below
		// are not added here.
		this.stateVariables.add(sourceProtocolInfo);
		this.stateVariables.add(connectionIds);
	}

	/**
	 * Ignores the request arguments and returns the source list before the sink list, each as the
	 * argument held by its static state variable.
	 */
	public final ActionResponse GetProtocolInfo(ArgumentList actionReq) {
		ActionResponse rsp = new ActionResponse();
		rsp.outArgs.addArgument(sourceProtocolInfo.argument);
		rsp.outArgs.addArgument(sinkProtocolInfo.argument);
		return rsp;
	}

	/**
	 * Ignores the request arguments and always reports the single connection ID.
	 */
	public final ActionResponse GetCurrentConnectionIDs(ArgumentList actionReq) {
		ActionResponse rsp = new ActionResponse();
		rsp.outArgs.addArgument(connectionIds.argument);
		return rsp;
	}

	public final ActionResponse GetCurrentConnectionInfo(ArgumentList actionReq) {
		ActionResponse rsp = new ActionResponse();

		// Exactly one input argument is required; any other count gives status 402 with no output
		// arguments and no status message.
		if (actionReq.size() != 1) {
			rsp.status = 402;

		} else if (!actionReq.findArgument("ConnectionID").getValueNode().value.equals(connectionIds.argument.getValueNode().value)) {
			// Reached when the ConnectionID differs from the advertised ID, for example "1"
			// against "0". The values are compared as strings, so "00" is rejected as well.
			rsp.status = 706;

			// ConnectionManager specific error descriptions, other codes use the generic UPnP ones
			int errorCode = rsp.status;
			String description;
			switch (errorCode) {
				case 701:
					description = "Invalid protocolInfo string specified.";
					break;
				case 702:
					description = "The direction of the stream is not compatible with the specified protocolInfo string.";
					break;
				case 703:
					description = "Cannot allocate the connection for network reasons.";
					break;
				case 704:
					description = "Current settings or state prevent the connection from being created.";
					break;
				case 705:
					description = "Current settings/configuration do not allow the caller to call this method.";
					break;
				case 706:
					description = "Invalid connection reference.";
					break;
				case 707:
					description = "The specified network in the protocolInfo string is not accessible by this desvice.";
					break;
				case 800:
					description = "Not a UPnP-AV standard error - indicates an unintended logic error.";
					break;
				default:
					description = UPnPError.getDescription(errorCode);
					break;
			}
			// Only this branch sets statusMsg; the 402 branch leaves it as ActionResponse
			// initialised it.
			rsp.statusMsg = description;

		} else {
			// Seven output arguments are added in this fixed order; each is the argument carried
			// by its static state variable.
			rsp.outArgs.addArgument(rcsId.argument);
			rsp.outArgs.addArgument(avTransportId.argument);
			rsp.outArgs.addArgument(protocolInfo.argument);
			rsp.outArgs.addArgument(peerConnectionManager.argument);
			rsp.outArgs.addArgument(peerConnectionId.argument);
			rsp.outArgs.addArgument(direction.argument);
			rsp.outArgs.addArgument(connectionStatus.argument);
		}

		return rsp;
	}

	/**
	 * Affects the ProtocolInfo output of later successful GetCurrentConnectionInfo calls.
	 */
	public final void updateProtocolInfo(String infoStr) {
		protocolInfo.setValue(infoStr);
	}
}
