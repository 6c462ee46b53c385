/*
 * Holds one static text value that any code in the process can read or replace.
 */
package com.torletro.huf4android;

public final class SharedText 
{
	public static String text = "";
}
