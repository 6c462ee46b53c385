package com.torletro.mediacloud.auth;

/**
 * States of the sign-in screen; each one maps to a single layout set in switchPageLayout.
 */
enum SignInState {
	LOADING,     // Loading the sign-in page
	LOAD_ERROR,  // Failed to load sign-in page. (Cannot connect ...)
	PAGE_LOADED, // Sign-in page loaded successfully, waiting for login submit ...
	SIGNING,     // Sign-in in progress
	SIGN_ERROR,  // Failed to sign-in. (Cannot connect ...)
	API_DEPRECATED   // API deprecated message shown to the user
}
