/*
 * Maps numeric UPnP error codes to fixed English descriptions through one static switch.
 */
package com.torletro.dms.spark.upnp;

/** Descriptions of the UPnP (and ContentDirectory) error codes. */
public final class UPnPError {

    /**
     * Private, so the class is never instantiated and is used only through its static method.
     */
    private UPnPError() {
    }

    /**
     * 401 to 403, 501 and 600 to 606 are general action errors, and 701 to 720 are
     * ContentDirectory errors. 707 has no entry and, like any other unlisted code, gives "Unknown
     * Error".
     */
    public static String getDescription(int code) {
        switch (code) {
            case 401: return "Invalid Action";
            case 402: return "Invalid Args";
            case 403: return "Out of Sync";
            case 501: return "Action Failed";
            case 600: return "Argument Value Invalid";
            case 601: return "Argument Value Out of Range";
            case 602: return "Optional Action Not Implemented";
            case 603: return "Out of Memory";
            case 604: return "Human Intervention Required";
            case 605: return "String Argument Too Long";
            case 606: return "Action Not Authorized";
            case 701: return "No such object";
            case 702: return "Invalid CurrentTagValue";
            case 703: return "Invalid NewTagValue";
            case 704: return "Required tag";
            case 705: return "Read only tag";
            case 706: return "Parameter Mismatch";
            case 708: return "Unsupported or invalid search criteria";
            case 709: return "Unsupported or invalid sort criteria";
            case 710: return "No such container";
            case 711: return "Restricted object";
            case 712: return "Bad metadata";
            case 713: return "Restricted parent object";
            case 714: return "No such source resource";
            case 715: return "Source resource access denied";
            case 716: return "Transfer busy";
            case 717: return "No such file transfer";
            case 718: return "No such destination resource";
            case 719: return "Destination resource access denied";
            case 720: return "Cannot process the request";
            default: return "Unknown Error";
        }
    }
}
