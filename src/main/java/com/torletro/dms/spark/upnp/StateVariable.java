package com.torletro.dms.spark.upnp;

import com.torletro.dms.spark.core.Argument;

/**
 * A state variable of a UPnP service, with the action argument that carries its value.
 */
public class StateVariable {

    public final String name;

    /**
     * The argument name may differ from the variable name.
     */
    public final Argument argument;

    public StateVariable(String name, String argName, String value) {
        this.name = name;
        this.argument = new Argument(argName, value);
    }

    public StateVariable(String name, String argName, int value) {
        this.name = name;
        this.argument = new Argument(argName, value);
    }

    public void setValue(String value) {
        argument.setValue(value);
    }

    public void setValue(int value) {
        // Stored as decimal text: 42 becomes "42".
        argument.setValue(Integer.toString(value));
    }
}
