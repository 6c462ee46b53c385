/*
 * Holds an HTTP status with the headers and body of HttpMessage. It is built for HttpRequest.post
 * to write, or parsed by read for a client request.
 */
package com.torletro.dms.spark.http;

import java.io.IOException;
import java.io.InputStream;

/** An HTTP response: a status code, headers and a body (bytes or a stream). */
public class HttpResponse extends HttpMessage {

    /**
     * Defaults to 200, the one status post applies Range to.
     */
    public int statusCode = 200;

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Codes without an entry, such as 204, get "Status" as their reason phrase.
     */
    public static String getStatusText(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 406: return "Not Acceptable";
            case 412: return "Precondition Failed";
            case 416: return "Requested Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }

    /** Reads a response (status line, headers, body) from the stream; status 0 when none came. */
    static HttpResponse read(InputStream in) throws IOException {
        HttpResponse response = new HttpResponse();
        // Starts at 0, so an empty stream or a status line without a number gives status 0.
        response.statusCode = 0;
        String status = readLine(in);
        if (status == null) {
            return response;
        }
        // "HTTP/1.1 200 OK" splits so that parts[1] is "200".
        String[] parts = status.split(" ");
        if (parts.length >= 2) {
            try {
                response.statusCode = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                response.statusCode = 0;
            }
        }
        response.readHeadersAndBody(in);
        return response;
    }
}
