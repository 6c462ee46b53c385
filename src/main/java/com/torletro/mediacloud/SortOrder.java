package com.torletro.mediacloud;

/** Sort direction; name() goes into ORDER BY as written. */
public enum SortOrder {
    /**
     * The constant names are used as SQL keywords, so renaming them breaks the ORDER BY.
     */
    ASC,
    DESC
}
