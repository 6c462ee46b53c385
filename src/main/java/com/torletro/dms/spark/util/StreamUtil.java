/*
 * Reads a whole stream or file into a byte array. A read error is logged and a close error is
 * ignored, so the caller gets the bytes read so far, possibly none, instead of an IOException.
 */
package com.torletro.dms.spark.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    /** Reads the stream to its end and closes it; a null stream or an error gives what was read (maybe empty). */
    public static byte[] readStream(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (is == null) {
            return out.toByteArray();
        }
        byte[] buf = new byte[8192];
        try {
            int n;
            // read returns -1 at the end of the stream. With this non-empty buffer it blocks until
            // it has at least one byte.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.warn("StreamUtil", "[readStream] " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return out.toByteArray();
    }

    public static byte[] readFile(String path) {
        try {
            // A missing or unreadable path throws FileNotFoundException here and yields an empty
            // array. Once the stream is open, readStream closes it.
            return readStream(new FileInputStream(path));
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
