package com.torletro.mediacloud.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Action type of file item.
 * 
 */
public enum ActionType {
    UPDATE("update"),
    DELETE("delete");
    
    private static final String TAG = ActionType.class.getSimpleName();
    
    /** Mapping of string value to action type. */
    private static Map LOOKUP = new HashMap();
    
    /** Initial mappings between string value and action type. */
    static {
    	ActionType[] tmps = ActionType.values();
    	for (ActionType a : tmps) {
    		// Keys are the lower-case wire strings, so a lookup only matches after the input is
    		// lower-cased.
    		LOOKUP.put(a.value, a);
    	}
    }
    
    /** Wrapped string value of action type. */
    private final String value;
	
    private ActionType(String value) {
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
    public static ActionType fromValue(String v) {
    	if (TextUtils.isEmpty(v)) 
    		throw new IllegalArgumentException("Action type should not be empty.");
    	
    	// Locale.US keeps lower-casing independent of the device locale, so "UPDATE" always maps
    	// to "update".
    	ActionType retAT = (ActionType) LOOKUP.get(v.toLowerCase(Locale.US));
    	if (retAT == null) {
    		Log.e(TAG, "Unsupported action type: " + v);
    		// Unlike MediaType, an unknown value throws instead of falling back, so callers must
    		// expect an exception for unrecognised actions.
    		throw new EnumConstantNotPresentException(
    				ActionType.class, v);
    	}
    	
    	return retAT;
    }
}
