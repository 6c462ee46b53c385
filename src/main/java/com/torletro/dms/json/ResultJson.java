package com.torletro.dms.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** The JSON result sent to the page. */
public final class ResultJson extends JsonObject {

    /** Appends the map as an object to the array under name. */
    public void append(String name, Map<String, String> map) throws JsonException {
        try {
            // The array is created on first use. If name already holds a non-array value, this
            // throws.
            object.append(name, new JSONObject(map));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    /** @return the text as a quoted JSON string. */
    public static String stringify(String text) {
        // Adds the quotes and escapes quotes, backslashes and control characters.
        return JSONObject.quote(text);
    }
}
