package com.torletro.dms.spark.core.data;

import com.torletro.dms.spark.xml.XmlNode;

/** The value of an Argument, kept in its node's userData. */
public final class ArgumentValue {

    public XmlNode parentNode;

    /**
     * May be null; DmrEngine reads null as "".
     */
    public String value;
}
