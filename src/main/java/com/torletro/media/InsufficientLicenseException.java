package com.torletro.media;

import com.torletro.media.utility.CLUtility;

/**
 * Thrown when a licensed component is asked for while its Config flag is off. Sessions report it
 * as error 5204 with the component's ordinal.
 */
public class InsufficientLicenseException extends RuntimeException {

    /**
     * Sessions report the ordinal with error 5204, so reordering these changes the reported codes.
     */
    public enum Component {
        DECODER_DTS,
        DECODER_AC3,
        DECODER_EAC3;

        /** The licensed decoder for a MIME type, or null when the type needs no licence. */
        public static Component of(String mime) {
            // Canonicalised first so alias spellings of a type map to the same component.
            final String type = CLUtility.getCanonicalType(mime);
            if (CLUtility.MIME_DTS.equals(type))
                return DECODER_DTS;
            if (CLUtility.MIME_AC3.equals(type))
                return DECODER_AC3;
            if (CLUtility.MIME_EAC3.equals(type))
                return DECODER_EAC3;
            return null;
        }
    }

    private final Component mComponent;

    public InsufficientLicenseException(Component component) {
        super("No licence for " + component);
        mComponent = component;
    }

    public Component getComponent() {
        return mComponent;
    }
}
