/*
 * A process-wide singleton, created on the first call to get, that keeps live host activities in
 * registration order and tracks which one is active. Every method is synchronized, so the list and
 * the active host change together. When the active host unregisters, the most recently registered
 * remaining host becomes active, or none does if the list is empty.
 */
package com.torletro.jsbridge;

import android.content.Context;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Keeps the hosts that are alive and which of them is in front. */
public final class HostRegistry {

    private static HostRegistry instance;

    private final List<Activity> hosts = new ArrayList<Activity>();
    private Activity active;

    private HostRegistry() {
    }

    public static synchronized HostRegistry get(Context context) {
        if (instance == null) {
            instance = new HostRegistry();
        }
        return instance;
    }

    /**
     * A duplicate is ignored, so a host keeps its first position in the list.
     */
    public synchronized void register(Activity host) {
        if (!hosts.contains(host)) {
            hosts.add(host);
        }
    }

    /**
     * Registering first puts the active host in the list, so unregister can later remove it and
     * pick a replacement.
     */
    public synchronized void setActive(Activity host) {
        register(host);
        active = host;
    }

    public synchronized void unregister(Activity host) {
        hosts.remove(host);
        // For example, with hosts [A, B, C] and B active, unregistering B makes C active.
        // Unregistering A instead leaves B active.
        if (active == host) {
            active = hosts.isEmpty() ? null : hosts.get(hosts.size() - 1);
        }
    }
}
