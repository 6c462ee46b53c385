/*
 * Finishes, on its own thread, a Browse request that ContentDirectory held while the user decided
 * whether the requesting device may browse. It reads the held request from the shared
 * contentDirectory.activeRequest field and answers it: with an error when access is denied or no
 * MAC is known, otherwise with the reply of the action invoked by reflection. On each path it then
 * turns socket keep-alive off, fires an AllowRequest callback carrying a Status argument, and
 * clears activeRequest so another request can be held.
 */
package com.torletro.dms.access;

import com.torletro.dms.spark.core.ArgumentList;
import com.torletro.dms.spark.upnp.control.SoapResponse;
import com.torletro.dms.spark.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class AccessRequestThread extends Thread {
	/**
	 * The user's answer as passed to invokeAccessReq; false answers with 501 "Access Denied" and
	 * never runs the action.
	 */
	private boolean accessAllowed = false;
	private UPnPService service = null;
	final ContentDirectory contentDirectory;
	
	/**
	 * ContentDirectory passes itself as both contentDirectory and service, so the reflected action
	 * runs on the same object whose held request is being answered.
	 */
	public AccessRequestThread(ContentDirectory contentDirectory, boolean allow, UPnPService service) {
		super("RunReqThred//".concat("#Browse"));
		this.contentDirectory = contentDirectory;
		this.accessAllowed = allow;
		this.service = service;
	}
	
	@Override
	public final void run() {
		if (!this.accessAllowed) {
			// Deny Browse
			this.contentDirectory.sendError(contentDirectory.activeRequest, 501, "Access Denied");
			ContentDirectory.setSocketKeepAlive(contentDirectory.activeRequest, false);
			ArgumentList n = new ArgumentList();
			n.addArgument("Status", "Success: return deny");
			this.contentDirectory.fireCallback("AllowRequest", n);
			contentDirectory.activeRequest = null;
			return;
		}
		String mac = contentDirectory.activeRequest.macAddress;
		if (mac.length() == 0) {
			this.contentDirectory.sendError(contentDirectory.activeRequest, 501, "Cannot retreive MacAddress to ask access permission.");
			ContentDirectory.setSocketKeepAlive(contentDirectory.activeRequest, false);
			ArgumentList n = new ArgumentList();
			n.addArgument("Status", "Fail");
			this.contentDirectory.fireCallback("AllowRequest", n);
			contentDirectory.activeRequest = null;
			return;
		}
		// Recording the MAC as allowed first means later Browse requests from this device pass the
		// isAllowed check in executeAction and skip the prompt.
		MediaServer.allow(mac);
		String action = contentDirectory.activeRequest.getActionName();
		String serviceName = contentDirectory.activeRequest.getServiceType();
		ArgumentList args = contentDirectory.activeRequest.getArguments();
		Method m = null;
		try {
			// Needs a public method named exactly like the SOAP action whose single parameter is
			// the runtime class of args, e.g. "Browse" resolves Browse(ArgumentList); a miss
			// leaves m null and ends in the 501 reply below.
			m = this.service.getClass().getMethod(action, new Class[] { args.getClass() });
		} catch (SecurityException e) {
			Logger.debug("ContentDirectory", "[invokeAccessReq][RunReqThread] Security exception: " + action);
			ContentDirectory.getFriendlyName(contentDirectory.activeRequest);
		} catch (NoSuchMethodException e) {
			Logger.debug("ContentDirectory", "[invokeAccessReq][RunReqThread] No action: " + action);
			ContentDirectory.getFriendlyName(contentDirectory.activeRequest);
		}
		ActionResponse response = null;
		if (m != null) {
			try {
				// Any reflection failure, including an exception thrown inside the action, is only
				// logged and leaves response null.
				response = (ActionResponse)m.invoke(this.service, new Object[] { args });
			} catch (IllegalArgumentException e) {
				Logger.debug("ContentDirectory", "[invokeAccessReq][RunReqThread] IllegalArgumentException: " + action);
			} catch (IllegalAccessException e) {
				Logger.debug("ContentDirectory", "[invokeAccessReq][RunReqThread] IllegalAccessException: " + action);
			} catch (InvocationTargetException e) {
				Logger.debug("ContentDirectory", "[invokeAccessReq][RunReqThread] InvocationTargetException: " + action);
			}
		}
		if (response != null) {
			ArgumentList n = new ArgumentList();
			// A non-200 action status is sent as an error, yet the callback still reports
			// "Success: " with that status and message.
			if (response.status != 200) {
				this.contentDirectory.sendError(contentDirectory.activeRequest, response.status, response.statusMsg);
				n.addArgument("Status", "Success: " + response.status + " (" + response.statusMsg + ")");
			} else {
				SoapResponse resp = new SoapResponse();
				resp.setResponse(action, serviceName, response.outArgs);
				contentDirectory.activeRequest.post(resp);
				n.addArgument("Status", "Success: 200 OK");
			}
			// Keep-alive was switched on while the request waited for the user; it is switched off
			// once the reply is out.
			ContentDirectory.setSocketKeepAlive(contentDirectory.activeRequest, false);
			this.contentDirectory.fireCallback("AllowRequest", n);
			contentDirectory.activeRequest = null;
		} else {
			this.contentDirectory.sendError(contentDirectory.activeRequest, 501, "");
			ContentDirectory.setSocketKeepAlive(contentDirectory.activeRequest, false);
			ArgumentList n = new ArgumentList();
			n.addArgument("Status", "Fail");
			this.contentDirectory.fireCallback("AllowRequest", n);
			contentDirectory.activeRequest = null;
			return;
		}
	}
}
