/*
 * A Vector of access entries searched by MAC address, with case ignored on both sides, so "AA:BB"
 * matches "aa:bb". The lookups scan in list order and stop at the first match; getMacs copies the
 * stored MACs in list order.
 */
package com.torletro.dms.access;

import java.util.Vector;

final class AccessList extends Vector<AccessEntry> {

    /**
     * mac must not be null, since it is lowercased against each entry.
     */
    public final boolean containsMac(String mac) {
        for(int i = 0; i < size(); i++) {
            AccessEntry entry = get(i);
            if(entry.mac.toLowerCase().equals(mac.toLowerCase()))
                return true;

        }

        return false;
    }

    public final AccessEntry find(String mac) {
        for(int i = 0; i < size(); i++) {
            AccessEntry entry = get(i);
            if(entry.mac.toLowerCase().equals(mac.toLowerCase()))
                return entry;
        }

        return null;
    }

    public final void removeMac(String mac) {
        for(int i = 0; i < size(); i++) {
            AccessEntry entry = get(i);
            if(entry.mac.toLowerCase().equals(mac.toLowerCase()))
                super.remove(i);
        }
    }

    public final String[] getMacs() {
        // Returns null rather than an empty array when the list is empty.
        if(isEmpty())
            return null;
        Vector vector = new Vector();
        for(int i = 0; i < size(); i++) {
            AccessEntry entry = get(i);
            vector.add(entry.mac);
        }

        String as[] = new String[size()];
        return (String[]) vector.toArray(as);
    }

    public AccessList() {
    }
}
