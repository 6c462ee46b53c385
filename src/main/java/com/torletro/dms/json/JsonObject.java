/*
 * Wraps an org.json object so callers handle JsonException instead of org.json's exception.
 */
package com.torletro.dms.json;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object (on org.json). */
public class JsonObject {

    protected final JSONObject object = new JSONObject();

    /**
     * A repeated name overwrites the earlier value.
     */
    public void put(String name, String value) throws JsonException {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
