package com.torletro.player;

/**
 * One subtitle track of the open video: its file, its name (language or file name, also shown in
 * the menu), its track type, MIME type and track id.
 */
public class SubtitleInfo {
    public final String path;
    public final String name;
    public final String displayName;
    public final int type;
    public final String mimeType;
    public final int trackId;

    public SubtitleInfo(String path, String name, int type, String mimeType, int trackId) {
        this.path = path;
        this.name = name;
        // displayName always equals name.
        this.displayName = name;
        this.type = type;
        this.mimeType = mimeType;
        this.trackId = trackId;
    }
}
