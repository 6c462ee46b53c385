/*
 * A string-to-string map of attributes that serializes as a flat JSON object of string properties.
 */
package com.torletro.spark.didl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Attributes extends JsonSerializable {
    public final String get(String key) {
        return values.get(key);
    }
    public final void put(String key, String value) {
        values.put(key, value);
    }
    @Override
    public final StringBuilder write(StringBuilder builder) {
        // The map entries are copied in as properties on every write, because the base write
        // clears them afterwards; key order follows the HashMap and is unspecified.
        Set<Map.Entry<String, String>> set = values.entrySet();
        for (Map.Entry<String, String> e : set) {
            addProperty(e.getKey(), e.getValue());
        }
        return super.write(builder);
    }
    private HashMap<String, String> values = new HashMap<String, String>();
}
