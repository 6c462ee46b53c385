package com.torletro.dms.access;

import com.torletro.dms.spark.core.ArgumentList;

/**
 * What a service action returns: status 200 with its out arguments, or a UPnP error code with
 * its description ("" for the standard one).
 */
public final class ActionResponse {

    /**
     * A new response is an empty success: 200 with no out arguments.
     */
    public int status = 200;

    public String statusMsg = "";

    public ArgumentList outArgs = new ArgumentList();
}
