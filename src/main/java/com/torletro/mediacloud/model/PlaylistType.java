package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Playlist type of file item.
 * 
 */
public enum PlaylistType {
    Music("music"),
    Video("video"),
    Photo("photo");
    
    private static final String TAG = PlaylistType.class.getSimpleName();
    
    /** Mapping of string value to playlist type. */
    private static Map LOOKUP = new HashMap();
    
    /** Initial mappings between string value and playlist type. */
    static {
    	PlaylistType[] tmps = PlaylistType.values();
    	for (PlaylistType p : tmps) {
    		// Keys are lower-case; lookups lower-case the input first.
    		LOOKUP.put(p.value, p);
    	}
    }
    
    /** Wrapped string value of playlist type. */
    private final String value;
	
    private PlaylistType(String value) {
		this.value = value;
	}
    
    public final String getValue() {
    	return value;
    }
    
    /**
     * Get exact value type of parameter.
     * @param v the origin value.
     * @return target value type.
     * @throw IllegalArgumentException with empty parameter.
     * @throw EnumConstantNotPresentException with unsupported value type.
     */
    public static PlaylistType fromValue(String v) {
    	if (TextUtils.isEmpty(v)) 
    		throw new IllegalArgumentException("Playlist type should not be empty.");
    	
    	// Locale.US keeps case folding stable across device locales.
    	PlaylistType retAT = (PlaylistType) LOOKUP.get(v.toLowerCase(Locale.US));
    	if (retAT == null) {
    		Log.e(TAG, "Unsupported playlist type: " + v);
    		// Unknown playlist types throw rather than defaulting, unlike MediaType.
    		throw new EnumConstantNotPresentException(
    				PlaylistType.class, v);
    	}
    	
    	return retAT;
    }
}
