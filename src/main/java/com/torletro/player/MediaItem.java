package com.torletro.player;

final class MediaItem {
	final String path;
	final String uri;
	final String accountId;
	final String type;

	/**
	 * Parameter order is uri, accountId, type, path.
	 */
	MediaItem(String paramString1, String paramString2, String paramString3, String paramString4) {
		uri = paramString1;
		path = paramString4;
		type = paramString3;
		accountId = paramString2;
	}
}
