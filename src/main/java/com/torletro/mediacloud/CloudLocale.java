package com.torletro.mediacloud;

/** Locale codes the server knows; init and authorize send localeCode. */
public enum CloudLocale {
    EN_US("en_US");

    public final String localeCode;

    CloudLocale(String localeCode) {
        this.localeCode = localeCode;
    }

    /** Returns null when no constant has the given code. */
    public static CloudLocale fromValue(String value) {
        for (CloudLocale locale : values()) {
            // The match ignores case, so "en_us" finds EN_US. A null value matches nothing.
            if (locale.localeCode.equalsIgnoreCase(value))
                return locale;
        }
        return null;
    }
}
