/*
 * Holds one playlist entry's fields as parsed from a setUriList entry string.
 */
package com.torletro.player;

final class MediaItem {
	final String path;
	final String uri;
	final String accountId;
	final String type;

	MediaItem(String uri, String accountId, String type, String path) {
		this.uri = uri;
		this.path = path;
		this.type = type;
		this.accountId = accountId;
	}
}
