/*
 * Two-value flag for whether the soft keyboard is considered shown.
 */
package com.torletro.mediacloud.auth;

enum KeyboardState {
	SHOW,
	HIDE
}
