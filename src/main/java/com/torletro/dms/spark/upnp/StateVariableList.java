/*
 * A Vector of StateVariable entries, adding no members of its own.
 */
package com.torletro.dms.spark.upnp;

import java.util.Vector;

public class StateVariableList extends Vector<StateVariable> {
}
