/*
 * Lists the server operations the client supports, each paired with the name the server uses for
 * it. A map built once at class load links those names to constants, so setUrlForName can attach a
 * server-supplied URL, and getUrl returns null until then.
 */
package com.torletro.mediacloud;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public enum ApiMethod {

	INIT("init"),
	FORGOT_PASSWORD("forgotPassword"),

	ACCOUNT_INFO("accountInfo"),
	AUTHORIZE("authorize"),
	SIGN_UP("signUp"),
	SIGN_IN_URL("signInUrl"),
	SIGN_OUT("signOut"),
	USER_INFO("userInfo"),
	HEART_BEAT("heartbeat"),
	QUERY_BY_TAGS("queryByTags"),

	CHANGES("changes"),
	FOLDERS("folders"),
	THUMBNAIL("thumbnail"),
	METADATA("metadata"),
	CREATE_FOLDER("createFolder"),
	@Deprecated
	UPDATE_FOLDER("updateFolder"),
	UPDATE_METADATA("updateMetadata"),
	UPLOAD_FILE("uploadFile"),
	DOWNLOAD_FILE("downloadFile"),
	DELETE("delete"),
	CHECK_UPLOAD_STORAGE("checkUploadStorage");

	private static final String TAG = ApiMethod.class.getSimpleName();

	private final String serverName;
	/**
	 * Mutable on an enum constant, so a URL set here is shared process-wide by every user of that
	 * constant.
	 */
	private String url;

	private static Map<String, ApiMethod> entriesByKey = new HashMap<>();

	static {
		for (final ApiMethod kind : ApiMethod.values()) {
			entriesByKey.put(kind.serverName, kind);
		}
	}

	private ApiMethod(final String name) {
		serverName = name;
	}

	public final String getUrl() {
		return url;
	}

	/**
	 * An unknown name is only logged and changes no constant's URL.
	 */
	protected static void setUrlForName(final String name, final String url) {
		ApiMethod method = entriesByKey.get(name);
		if (method == null) {
			Log.w(TAG, "Server API [" + name + "] doesn't support in client-side.");
		} else
			method.url = url;
	}
}
