package com.torletro.ads;

/**
 * Request progress for the current parent view's ad.
 */
enum AdRequestState {
	/**
	 * Not prepare to request
	 */
	NOT_REQUEST,
	/**
	 * Request sending, but not success yet
	 */
	REQUEST_SENDING,
	/**
	 * Request success but was not displayed yet
	 */
	REQUEST_LOADED,
}
