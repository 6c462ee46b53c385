package com.torletro.player;

import android.content.Context;

import com.torletro.huf4android.NetworkMediaBridge;

import java.io.File;

/**
 * Turns a player error ("what") into the error code the page shows, taking the source into
 * account: a network source without a network, or a local file that is gone, each get their own
 * code; the player's own codes (stall 10008, relay 10009) pass through.
 */
public final class PlayerErrorMapper {
    public static final int ERROR_UNKNOWN = 10000;
    public static final int ERROR_NETWORK_UNAVAILABLE = 10001;
    public static final int ERROR_FILE_NOT_FOUND = 10002;
    public static final int ERROR_SERVER_DIED = 10003;
    public static final int ERROR_STALLED = 10008;
    public static final int ERROR_RELAY = 10009;

    public static int getErrorCode(Context context, String videoPath, int what) {
        // Stall and relay codes return before any source check, so a network or file code never
        // replaces them.
        if (what == ERROR_STALLED || what == ERROR_RELAY) {
            return what;
        }
        if (videoPath != null) {
            if (isNetworkPath(videoPath)) {
                // With no context the network cannot be checked, so the error falls through to the
                // what-based mapping.
                if (context != null && !NetworkMediaBridge.isNetworkAvailable(context)) {
                    return ERROR_NETWORK_UNAVAILABLE;
                }
            } else {
                String path = videoPath.startsWith("file://") ? videoPath.substring(7) : videoPath;
                // A content: URI cannot be checked with File, so it is never reported as missing.
                if (!path.startsWith("content:") && !new File(path).exists()) {
                    return ERROR_FILE_NOT_FOUND;
                }
            }
        }
        if (what == 100) {
            return ERROR_SERVER_DIED;
        }
        return ERROR_UNKNOWN;
    }

    public static String getErrorName(int errorCode) {
        switch (errorCode) {
            case ERROR_NETWORK_UNAVAILABLE: return "NETWORK_UNAVAILABLE";
            case ERROR_FILE_NOT_FOUND: return "FILE_NOT_FOUND";
            case ERROR_SERVER_DIED: return "SERVER_DIED";
            case ERROR_STALLED: return "STALLED";
            case ERROR_RELAY: return "RELAY";
            default: return "UNKNOWN";
        }
    }

    static boolean isNetworkPath(String path) {
        String p = path.toLowerCase();
        return p.startsWith("http:") || p.startsWith("https:") || p.startsWith("rtsp:") || p.startsWith("http-cld:");
    }
}
