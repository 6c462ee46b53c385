package com.torletro.mediacloud.model;

import org.json.JSONObject;

/**
 * RESTful response of account info.
 * 
 */
public final class AccountInfo extends JsonWrapper {
	public AccountInfo(JSONObject json) {
		super(json);
	}
	
	/** 
	 * Get session token for following requests.
	 */
	public final String getAccessToken() {
		// Returns null when the field is missing.
		return getString("accessToken");
	}
	
	/**
	 * Get user identity.
	 */
	public final int getUserId() {
		return getInt("userId");
	}
	
	/**
	 * Get user's email address of the account.
	 * @return the address or null on error.
	 */
	public final String getEmail() {
		return getString("email");
	}
	
	/**
	 * Get heartbeat interval in milliseconds.
	 */
	public final int getHeartbeatInterval() {
		// Server sends seconds; converted to milliseconds, e.g. 30 becomes 30000. A missing field
		// gives 0.
		return getInt("heartbeatInterval") * 1000;
	}
}
