/*
 * Turns one JSON object string into the public fields of a music entry. Each key is read through
 * its own lenient helper, so a missing or unreadable key leaves only that field at the helper's
 * default and the rest are still filled. Text that is not valid JSON at all is caught: the stack
 * trace is printed and every field keeps its initial value.
 */
package com.torletro.browser;

import org.json.JSONException;
import org.json.JSONObject;

import com.torletro.media.MediaSource;

final class MusicItem 
{	
	/**
	 * Stays -1 until MusicListPanel.addData assigns the next running index in arrival order.
	 */
	public int index = -1;
	
	public String title = "";
	public String album = "";
	public String artist = ""; 
	public String thumbPath = "";
	public String genre = "";
	public int songTrackId = 0;
	public String filePath = "";
	public String parentTitle = "";
	public String parentId = ""; 
	public MediaSource mediaSource = null; 
	public int estimatedSize = 0;
	public boolean transcodingByDlna = false;
	
	public MusicItem(String jsonData) {
		try {
			JSONObject json = new JSONObject(jsonData);
			
			this.title = readString(json, "title");
			this.album = readString(json, "album");
			this.artist = readString(json, "artist");
			this.thumbPath = readString(json, "thumbPath");
			this.genre = readString(json, "genre");
			// The JSON key is spelled songTrackID, unlike the field name, and the lookup is exact,
			// so a key differing only in case yields 0.
			this.songTrackId = readInt(json, "songTrackID");
			this.filePath = readString(json, "filePath");
			this.parentTitle = readString(json, "parentTitle");
			this.mediaSource = MediaSource.fromString(readString(json, "mediaSource"));
			this.parentId = readString(json, "parentId"); 
			this.estimatedSize = readInt(json, "estimatedSize"); 
			this.transcodingByDlna = readBoolean(json, "isTranscodingByPDVDDMS"); 
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null, not the empty string, whenever getString throws, so string fields that start
	 * as empty strings can end up null when their key is absent.
	 */
	private static String readString(JSONObject json, String name)
	{
	    String ret = null;
	    try
	    {
	        ret = json.getString(name);
	    }
	    catch(JSONException e)
	    {
	    }
	    
	    return ret;
	}
	
	/**
	 * Returns 0 whenever getInt throws, the same value songTrackId and estimatedSize start with.
	 */
	private static int readInt(JSONObject json, String name)
	{
		int ret = 0;
	    try
	    {
	    	ret = json.getInt(name);
	    }
	    catch(JSONException e)
	    {
	    }
	    
	    return ret;
	}
	
	/**
	 * Returns false whenever getBoolean throws.
	 */
	private static boolean readBoolean(JSONObject json, String name) 
	{
	    boolean ret = false;
	    try
	    {
	    	ret = json.getBoolean(name);
	    }
	    catch(JSONException e)
	    {
	    }
	    
	    return ret;
	}
}
