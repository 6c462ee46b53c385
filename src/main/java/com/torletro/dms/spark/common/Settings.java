package com.torletro.dms.spark.common;

import com.torletro.dms.spark.xml.XmlParser;

/** Shared settings of the UPnP layer: the XML parser in use. */
public final class Settings {

    /**
     * Starts null; readers must cope with that until a parser is assigned.
     */
    public static XmlParser xmlParser = null;

    private Settings() {
    }
}
