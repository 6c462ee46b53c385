/*
 * Builds the access list for the web UI on a pool thread and posts it to a JavaScript callback. It
 * reads the shared static access manager, wraps each MAC from getMacs as an allowed entry in a
 * JSON result, and reports "getAccessControlList" with that JSON, or with an empty string when no
 * access manager exists.
 */
package com.torletro.dms.access;

import com.torletro.dms.json.JsonException;
import com.torletro.dms.json.ResultJson;
import com.torletro.dms.spark.util.Logger;

import java.util.HashMap;

final class AccessListTask implements Runnable {
	final UPnPMediaServer owner;
	String callbackName;

	public AccessListTask(final UPnPMediaServer _owner,
			final String _callbackName) {
		owner = _owner;
		callbackName = _callbackName;
	}

	@Override
	public final void run() {
		// The access manager is null before the first server start and again after stopHttpServer
		// clears it.
		if (UPnPMediaServer.accessManager == null) {
			Logger.log(
					"UPnPMediaServer",
					"[getAccessControlList] m_AccessManager is"
							+ " NULL!");
			String jsParameter[] = { "getAccessControlList", "" };
			owner.webBridge.AddJSFunction(callbackName,
					jsParameter);
		} else {
			ResultJson res = new ResultJson();

			try {
				String[] clients = UPnPMediaServer.accessManager.getMacs();
				if (clients != null) {
					// Each MAC becomes a two-key map appended under AccessList, so two MACs give
					// an AccessList with two entries, both marked allowed.
					for (int i = 0; i < clients.length; i++) {
						HashMap<String, String> clientMap = new HashMap<String, String>(2);
						clientMap.put("mac", clients[i]);
						clientMap.put("isAllow", "true");
						res.append("AccessList", clientMap);
					}
				}
			} catch (JsonException e) {
				Logger.log(
						"UPnPMediaServer",
						"[getAccessControlList] " + e.getMessage());
			}

			// A JsonException above still sends whatever entries were appended before it was
			// thrown.
			String jsParameter[] = { "getAccessControlList", res.toString() };
			owner.webBridge.AddJSFunction(callbackName,
					jsParameter);
		}
	}
}
