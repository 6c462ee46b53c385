package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Media type of file item.
 * 
 */
public enum MediaType {
    Music("Music"),
    Video("Video"),
    Photo("Photo"),
    Playlist("Playlist"),
    /**
     * Fallback for empty or unrecognised values; fromValue never returns null.
     */
    Undefined("Undefined");	// With empty or unsupported value.
    
    private static final String TAG = MediaType.class.getSimpleName();
    
    /** Mapping of string value to media type. */
    private static Map LOOKUP = new HashMap();
    
    /** Initial mappings between string value and media type. */
    static {
    	MediaType[] tmps = MediaType.values();
    	for (MediaType m : tmps) {
    		// Keys are case-sensitive, e.g. "Music"; "music" does not match.
    		LOOKUP.put(m.value, m);
    	}
    }
    
    /** Wrapped string value of media type. */
    private final String value;
	
    private MediaType(String value) {
		this.value = value;
	}
    
    public final String getValue() {
    	return value;
    }
    
    /**
     * Get exact value type of parameter.
     * @param v the origin value.
     * @return target value type.
     */
    public static MediaType fromValue(String v) {
    	MediaType retMT = Undefined;
    	if (TextUtils.isEmpty(v)) {
    		retMT = Undefined;
    	} else {
    		// No lower-casing here, unlike ActionType and PlaylistType, so case must match
    		// exactly.
    		retMT = (MediaType) LOOKUP.get(v);
    		if (retMT == null) {
	    		Log.e(TAG, "Unsupported media type: " + v);
	    		// Unknown values degrade to Undefined instead of throwing.
	    		retMT = Undefined;
	    	}
    	}
    	
    	return retMT;
    }
}
