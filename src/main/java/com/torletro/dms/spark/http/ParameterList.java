package com.torletro.dms.spark.http;

import java.util.Vector;

public class ParameterList extends Vector<Parameter> {

    /** @return the value of the first parameter with the name, or "" when there is none. */
    public String getValue(String name) {
        for (Parameter p : this) {
            // Names match with case, unlike header lookups; a missing name gives "" rather than
            // null.
            if (p.getName().equals(name)) {
                return p.getValue();
            }
        }
        return "";
    }
}
