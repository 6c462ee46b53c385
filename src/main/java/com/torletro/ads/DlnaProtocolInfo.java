/*
 * Builds the protocolInfo string a DLNA server advertises for a resource served over HTTP GET. A
 * DLNA.ORG_PN profile name is added only when the MIME type is found in a fixed lookup table.
 */
package com.torletro.ads;

import java.util.HashMap;
import java.util.Locale;

/**
 * A collection of methods to compose a DLNA reponse string.
 */
public final class DlnaProtocolInfo {

    private static final HashMap mimeToDlnaName;
    static {
        mimeToDlnaName = new HashMap();

        // Audio
        mimeToDlnaName.put("audio/L16", "LPCM");
        mimeToDlnaName.put("audio/mpeg", "MP3");
        mimeToDlnaName.put("audio/3gpp", "AAC_ISO");
        mimeToDlnaName.put("audio/x-ms-wma", "WMAFULL");

        // Image
        mimeToDlnaName.put("image/jpeg", "JPEG_MED");
        mimeToDlnaName.put("image/png",  "PNG_LRG");

        // Video
        mimeToDlnaName.put("video/mpeg", "MPEG_PS_NTSC");
        mimeToDlnaName.put("video/mp4",  "AVC_MP4_MP_SD_AAC_MULT5");
        mimeToDlnaName.put("video/x-ms-wmv",  "WMVHIGH_FULL");
    }

    public static String buildHttpGetProtocolInfo(final String mime)
    {
        final StringBuilder responseSb = new StringBuilder(64)
                .append("http-get:*:")
                .append(mime)
                .append(":");

        // The lookup uses the lowercased MIME type, while the prefix keeps it as given. Example:
        // "image/jpeg" gives
        // "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_OP=01;DLNA.ORG_CI=0"; an unlisted
        // type omits the PN field.
        final String dlnaName = (String)mimeToDlnaName.get(mime.toLowerCase(Locale.US));

        final StringBuilder extSb = new StringBuilder(64);

        if (dlnaName != null)
        {
            extSb.append("DLNA.ORG_PN=")
                 .append(dlnaName)
                 .append(";");
        }

        return responseSb.append(extSb.append("DLNA.ORG_OP=01;DLNA.ORG_CI=0").toString()).toString();
    }
}
