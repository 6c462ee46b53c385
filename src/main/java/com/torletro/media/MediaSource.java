package com.torletro.media;

/** Where a media item comes from. */
public enum MediaSource {
    Local("Local"),
    CL_Cloud("CL_Cloud"),
    DLNA_DMS("DLNA_DMS");

    private final String name;

    MediaSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The source named {@code name}; Local when none is. */
    public static MediaSource fromString(String name) {
        for (MediaSource source : values()) {
            // Matching ignores case. Null and unknown names fall back to Local instead of
            // throwing.
            if (source.name.equalsIgnoreCase(name)) {
                return source;
            }
        }
        return Local;
    }
}
