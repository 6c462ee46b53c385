/*
 * A router with an empty root id and name, created on first request and then reused.
 */
package com.torletro.spark.didl;

public final class MimeTypeRouter extends ObjectRouter {

    /**
     * A single-column projection naming the media store's "mime_type" column.
     */
    private static final String[] MIME_TYPE_COLUMNS = new String[]{"mime_type"};
    private static MimeTypeRouter instance = null;

    private MimeTypeRouter() {
        super("", "");
    }

    public static synchronized MimeTypeRouter getInstance() {
        if (instance == null) {
            instance = new MimeTypeRouter();
        }
        return instance;
    }
}
