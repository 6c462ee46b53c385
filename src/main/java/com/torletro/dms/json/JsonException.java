/*
 * Checked exception carrying an org.json error message.
 */
package com.torletro.dms.json;

public class JsonException extends Exception {

    public JsonException(String message) {
        super(message);
    }
}
