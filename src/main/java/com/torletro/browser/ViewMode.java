package com.torletro.browser;

/** Media view modes, support normal and edit */
public enum ViewMode {
	/** The normal mode. */
	Normal,
	/** The edit mode. */
	Edit
}
