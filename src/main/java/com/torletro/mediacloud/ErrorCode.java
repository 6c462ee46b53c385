/*
 * Maps numeric error codes to enum constants: server codes grouped by account, API and operation,
 * plus local codes from 10101 up. A SparseArray filled once in the static initializer backs
 * fromCode, which falls back to UNKNOWN with a logged warning for any unlisted code.
 */
package com.torletro.mediacloud;

import android.util.Log;
import android.util.SparseArray;

public enum ErrorCode {
    UNKNOWN(-1),
    NONE(0),
    // Account Management
   INVALID_ACCESS_TOKEN(101),
   INVALID_EMAIL_FORMAT(102),
   EMAIL_NOT_ACTIVATED(103),
   EMAIL_NOT_REGISTERED(104),
   LENGTH_OVER_MAXIMUM(105),
   ARGUMENT_REQUIRED(106),
   LENGTH_LOWER_MINIMUM(107),
   INCORRECT_PASSWORD(108),
    // API general
   REVISION_OUT_OF_DATE(201),
   PATH_NOT_EXISTED(202),
   UPLOAD_FAIL_REVISION(203),
   STORAGE_EXCEEDED(204),
   PATH_EXISTED(205),
   REVISION_LOWER_THAN_START(206),
   FOLDER_DELETED_FAIL_CONTENTS(207),
   UPLOAD_FAIL_PATH_EXISTED(208),
   UPLOAD_FAIL_ID_NOT_EXISTED(213),
   UPLOAD_FAIL_ID_EXPIRED(214),
   MD5_NOT_MATCH(215),
   UPLOAD_FAIL_TOTAL_PART_NOT_MATCH(216),
   UPLOAD_FAIL_PART_MISSED(217),
   UPLOAD_FAIL_STORAGE(219),
   UPLOAD_FAIL_LICENSE_EXPIRED(403),
    //API operation
    INVALID_ARGUMENT(901),
    API_UNSUPPORTED(902),
    UNKNOWN_SERVER_ERROR(999),

    // Local errors
    NOT_SIGN_IN(10101),
    NOT_AUTHORIZE(10102),
    UNKNOWN_HOST(10103),
    CONNECTION_TIME_OUT(10104),
    SOCKET_TIME_OUT(10105),
    SERVICE_TEMPORARILY_UNAVAILABLE(10106),
    SERVER_REJECTED(10107),

    INTERRUPTED(10501),
    CANCELLED(10502);

    private static final String TAG = ErrorCode.class.getSimpleName();
    private final int code;

    /**
     * Must be declared before the static block so it exists when the block fills it; a duplicate
     * code would let the later constant overwrite the earlier one.
     */
    private static SparseArray codeToError = new SparseArray();

    static {
        for(final ErrorCode error : values()) {
            codeToError.put(error.code, error);
        }
    }

    private ErrorCode(final int code) {
        this.code = code;
    }

    public final int getCode() { return code; }

    /**
     * Example: fromCode(204) returns STORAGE_EXCEEDED, and fromCode(300) logs and returns UNKNOWN;
     * fromCode(-1) also returns UNKNOWN but through the lookup, without a warning.
     */
    public static ErrorCode fromCode(final int code) {
        ErrorCode error = (ErrorCode) codeToError.get(code);
        if (error == null) {
            Log.w(TAG, "Undocumented error type: " + code);
            error = UNKNOWN;
        }
        return error;
    }
}
