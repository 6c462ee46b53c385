/*
 * Parses JSON array text into a list of org.json element values; null or empty text yields an
 * empty array, and a parse error is rethrown as JsonException.
 */
package com.torletro.dms.json;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** A parsed JSON array; JSON booleans come back as Boolean. */
public final class JsonArray {

    public final List<Object> values = new ArrayList<Object>();

    public JsonArray(String text) throws JsonException {
        try {
            JSONArray array = new JSONArray(text == null || text.length() == 0 ? "[]" : text);
            for (int i = 0; i < array.length(); i++) {
                values.add(array.get(i));
            }
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    /**
     * An index outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public Object get(int index) {
        return values.get(index);
    }
}
