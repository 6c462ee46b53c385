package com.torletro.spark.didl;

import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * One named value queued for JSON output; a null value is stored as an empty string.
 */
public final class Property {
    String name;
    Object value;
    /**
     * Lets the constructor throw the checked Exception for unsupported value types without
     * declaring it.
     */
    @SneakyThrows
    public Property(String name, Object value) {
        if (value == null) {
            value = "";
        } else if (value instanceof JsonSerializable
                || value instanceof String
                || value instanceof Integer
                || value instanceof ArrayList) {
            //do nothing
        } else {
            throw new Exception("Invalid Argument");
        }
        this.name = name;
        this.value = value;
    }
}
