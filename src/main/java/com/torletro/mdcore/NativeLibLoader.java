package com.torletro.mdcore;

/**
 *	Class that use for loading native library.
 */
public final class NativeLibLoader {
	
	static{
		// Loading runs once, when the class is first initialised; if the library is missing, an
		// UnsatisfiedLinkError is thrown then.
		System.loadLibrary("photoex");
	}
	
}
