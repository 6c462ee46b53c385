package com.torletro.dms.spark.http;

/** A name/value pair: a query parameter or a header field. */
public class Parameter {

    private final String name;

    private String value;

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Package-private, so only the http package changes values; the name never changes.
     */
    void setValue(String value) {
        this.value = value;
    }
}
