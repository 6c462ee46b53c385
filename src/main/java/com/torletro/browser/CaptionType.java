package com.torletro.browser;

/** Caption types: title, artist of song and album. */
public enum CaptionType {
	/** Unknown type. */
	Unknown,	
	/** Title of an item. */
	Title,
	/** Artist of an audio file. */
	Artist,
	/** Album of an audio file. */
	Album
}
