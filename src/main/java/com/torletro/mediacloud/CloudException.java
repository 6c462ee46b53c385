package com.torletro.mediacloud;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * The one error type of the cloud client: a server error code, or a local one for network faults.
 */
public class CloudException extends Exception {
    public final ErrorCode errorCode;

    public CloudException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Unwraps ExecutionException and maps network, interrupt and cancel faults to the local codes.
     */
    public static CloudException fromException(Throwable e) {
        // Unwraps nested ExecutionExceptions. It stops at one with no cause, which is then mapped
        // as itself.
        while (e instanceof ExecutionException && e.getCause() != null)
            e = e.getCause();
        // An existing CloudException is returned as it is, keeping its own code.
        if (e instanceof CloudException)
            return (CloudException) e;
        // Any other throwable, or null, gets UNKNOWN.
        ErrorCode code = ErrorCode.UNKNOWN;
        if (e instanceof UnknownHostException)
            code = ErrorCode.UNKNOWN_HOST;
        else if (e instanceof ConnectTimeoutException)
            code = ErrorCode.CONNECTION_TIME_OUT;
        else if (e instanceof SocketTimeoutException)
            code = ErrorCode.SOCKET_TIME_OUT;
        else if (e instanceof InterruptedException)
            code = ErrorCode.INTERRUPTED;
        else if (e instanceof CancellationException)
            code = ErrorCode.CANCELLED;
        // A null input gives a null message and a null cause.
        CloudException wrapped = new CloudException(code, e == null ? null : e.getMessage());
        wrapped.initCause(e);
        return wrapped;
    }
}
