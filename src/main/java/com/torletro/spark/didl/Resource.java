/*
 * A string attribute map for one media resource; it serializes as a flat JSON object of string
 * properties.
 */
package com.torletro.spark.didl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Resource extends JsonSerializable {
	public final String getAttribute(String key) {
		return attributes.get(key);
	}
	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}
	@Override
	public final StringBuilder write(StringBuilder builder) {
        // As in Attributes, the entries are queued again on each write because the base write
        // clears them; key order is unspecified.
        Set<Map.Entry<String, String>> attrs = attributes.entrySet();
        for (Map.Entry<String, String> entry : attrs) {
        	addProperty(entry.getKey(), entry.getValue());
        }
        return super.write(builder);
	}
	private HashMap<String, String> attributes = new HashMap<String, String>();
	private HashMap<String, String> extraAttributes = new HashMap<String, String>();
}
