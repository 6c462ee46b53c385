/*
 * Models an HTTP request for both directions. On the server side, read parses the request line and
 * then the headers and body through HttpMessage.readHeadersAndBody. Listeners answer through post,
 * directly or through sendStatus, reject or sendInternalServerError, which all build a response
 * and call it. The answered flag lets only the first answer write, and that answer closes the
 * connection and the response's body stream. On the client side, send writes the line, the headers
 * and a computed Content-Length, then parses the reply with HttpResponse.read.
 */
package com.torletro.dms.spark.http;

import com.torletro.dms.spark.util.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * An HTTP request. On the server side it holds the client connection, and post answers it (once)
 * and closes the connection. On the client side send(host, port) sends it and reads the response.
 */
public class HttpRequest extends HttpMessage {

    /**
     * Compared ignoring case by isMethod; it stays "" until read fills it from the request line.
     */
    public String method = "";

    public String uri = "";

    /**
     * Only records the version the client sent: post and send always write HTTP/1.1 whatever this
     * holds.
     */
    public String version = "HTTP/1.1";

    /** The client connection of a received request (null for a request made to send). */
    public HttpSocket connection = null;

    /**
     * Set once under the lock in post, so two threads posting at the same time still produce a
     * single response.
     */
    private boolean answered = false;

    public HttpRequest() {
    }

    /** A view of a received request: the same connection, line, headers and body. */
    public HttpRequest(HttpRequest request) {
        // Header Parameter objects and the content array are shared, not copied, so setHeader on a
        // header both requests hold changes the value seen by both.
        method = request.method;
        uri = request.uri;
        version = request.version;
        connection = request.connection;
        headers.addAll(request.headers);
        content = request.content;
        contentLength = request.contentLength;
    }

    /** Reads a request from the connection; null when the connection ends first. */
    static HttpRequest read(HttpSocket connection) throws IOException {
        InputStream in = connection.getInputStream();
        // Empty lines before the request line, such as a stray CRLF after an earlier message, are
        // skipped instead of being parsed as the line.
        String line = readLine(in);
        while (line != null && line.length() == 0) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        // Splits on single spaces, so "GET /a HTTP/1.1" gives three parts; a line with only a
        // method and a URI keeps the default version.
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        HttpRequest request = new HttpRequest();
        request.method = parts[0];
        request.uri = parts[1];
        if (parts.length > 2) {
            request.version = parts[2];
        }
        request.connection = connection;
        request.readHeadersAndBody(in);
        return request;
    }

    public String getUri() {
        return uri;
    }

    public boolean isMethod(String name) {
        return method != null && method.equalsIgnoreCase(name);
    }

    public boolean isGetRequest() {
        return isMethod("GET");
    }

    public boolean isHeadRequest() {
        return isMethod("HEAD");
    }

    public boolean isUnsubscribeRequest() {
        return isMethod("UNSUBSCRIBE");
    }

    /** @return the client's IP address ("" when unknown). */
    public String getRemoteAddress() {
        // getInetAddress is null while the socket is unconnected, so both cases give "".
        if (connection == null || connection.socket.getInetAddress() == null) {
            return "";
        }
        return connection.socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return connection == null ? 0 : connection.socket.getPort();
    }

    /** @return the DLNA transfer mode asked for ("" when none). */
    public String getTransferMode() {
        String mode = getHeader("transferMode.dlna.org");
        return mode == null ? "" : mode;
    }

    /** Answers with the status and no body. */
    public boolean sendStatus(int code) {
        HttpResponse response = new HttpResponse();
        response.statusCode = code;
        // An explicit length of 0 makes post write "Content-Length: 0" and no body.
        response.setContentLength(0);
        return post(response);
    }

    /** Refuses the request (403) with the reason as body. */
    public boolean reject(String reason) {
        HttpResponse response = new HttpResponse();
        response.statusCode = 403;
        response.setContentType("text/plain");
        // setContent(String) also sets the content length to the UTF-8 byte count of the reason.
        response.setContent(reason);
        return post(response);
    }

    public boolean sendInternalServerError(String reason) {
        HttpResponse response = new HttpResponse();
        response.statusCode = 500;
        response.setContentType("text/plain");
        response.setContent(reason == null ? "" : reason);
        return post(response);
    }

    /**
     * Answers the request and closes the connection. A body stream is sent from its start, or the
     * part a "Range: bytes=a-b" header asks for (206). HEAD requests get the headers only.
     *
     * @return false when the request was already answered or the write failed.
     */
    public boolean post(HttpResponse response) {
        synchronized (this) {
            // This return comes before the try, so here neither the connection nor the response's
            // stream is closed; after a first post the connection is already closed.
            if (answered || connection == null) {
                return false;
            }
            answered = true;
        }
        InputStream body = response.contentStream;
        try {
            // Uses an explicit contentLength when set, else the byte array's size when there is no
            // stream, else -1 for a stream of unknown size.
            long total = response.contentLength >= 0 ? response.contentLength
                    : (body == null ? response.content.length : -1);
            long first = 0;
            long length = total;
            int status = response.statusCode;
            String range = getHeader("Range");
            // Range is honoured only for 200 responses of known, nonzero size; other statuses and
            // unknown-length streams are sent whole.
            if (range != null && status == 200 && total > 0) {
                long[] r = parseRange(range, total);
                if (r == null) {
                    status = 416;
                    response.setHeader("Content-Range", "bytes */" + total);
                    length = 0;
                    body = null;
                } else {
                    // Example: "bytes=100-199" of 1000 gives first 100, length 100 and
                    // "Content-Range: bytes 100-199/1000".
                    status = 206;
                    first = r[0];
                    length = r[1] - r[0] + 1;
                    response.setHeader("Content-Range", "bytes " + r[0] + "-" + r[1] + "/" + total);
                }
            }
            OutputStream out = new BufferedOutputStream(connection.getOutputStream(), 16384);
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status).append(' ').append(HttpResponse.getStatusText(status)).append("\r\n");
            // The response's own Content-Length and Connection headers are dropped because both
            // are written below from the computed values.
            for (Parameter p : response.headers) {
                if (!p.getName().equalsIgnoreCase("Content-Length") && !p.getName().equalsIgnoreCase("Connection")) {
                    head.append(p.getName()).append(": ").append(p.getValue()).append("\r\n");
                }
            }
            // A 416 has body set to null, so it gets no Accept-Ranges.
            if (body != null && total >= 0) {
                head.append("Accept-Ranges: bytes\r\n");
            }
            // With length -1 no Content-Length is sent; the client sees the body end when the
            // connection closes.
            if (length >= 0) {
                head.append("Content-Length: ").append(length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("ISO-8859-1"));
            // A HEAD request gets the same headers, including Content-Length, but no body bytes.
            if (!isHeadRequest() && length != 0) {
                if (body != null) {
                    skipFully(body, first);
                    byte[] buf = new byte[16384];
                    long left = length;
                    while (left != 0) {
                        // A negative left means unknown size: full buffers are read until the
                        // stream ends; otherwise at most left bytes are asked for.
                        int n = body.read(buf, 0, left < 0 || left > buf.length ? buf.length : (int) left);
                        if (n < 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        // left stays negative for an unknown size, so that loop ends only at end
                        // of stream.
                        if (left > 0) {
                            left -= n;
                        }
                    }
                } else if (status != 416) {
                    // Writes the slice of the byte body starting at the range's first byte.
                    out.write(response.content, (int) first, (int) length);
                }
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.debug("HttpRequest", "[post] " + uri + ": " + e.getMessage());
            return false;
        } finally {
            // Runs on every path after the flag is set; closing the connection ends the response,
            // as "Connection: close" announces.
            connection.close();
            // Closes the response's original stream even when body was set to null for a 416.
            if (response.contentStream != null) {
                try {
                    response.contentStream.close();
                } catch (Exception e) {
                    Logger.debug("HttpRequest", "[post] closing the body: " + e);
                }
            }
        }
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 before the end, so a one-byte read tells a stalled skip from the
            // end of the stream.
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new IOException("range start beyond the end");
                }
                s = 1;
            }
            n -= s;
        }
    }

    /** @return {first, last} of a single "bytes=" range within total, or null when unsatisfiable. */
    static long[] parseRange(String range, long total) {
        String r = range.trim();
        // The prefix is matched ignoring case; any comma means several ranges, which are not
        // supported and give null.
        if (!r.toLowerCase().startsWith("bytes=") || r.indexOf(',') >= 0) {
            return null;
        }
        r = r.substring(6).trim();
        int dash = r.indexOf('-');
        if (dash < 0) {
            return null;
        }
        try {
            String a = r.substring(0, dash).trim();
            String b = r.substring(dash + 1).trim();
            long first;
            long last;
            // Suffix form: "bytes=-500" of 1000 gives 500 to 999, and a suffix larger than total
            // starts at 0.
            if (a.length() == 0) {
                long suffix = Long.parseLong(b);
                if (suffix <= 0) {
                    return null;
                }
                first = Math.max(0, total - suffix);
                last = total - 1;
            } else {
                first = Long.parseLong(a);
                // "bytes=200-" runs to total-1, and an end past the size is clamped:
                // "bytes=0-5000" of 1000 gives 0 to 999.
                last = b.length() == 0 ? total - 1 : Math.min(Long.parseLong(b), total - 1);
            }
            // Example: "bytes=300-200" or a start of 1000 in a total of 1000 gives null.
            if (first >= total || first > last) {
                return null;
            }
            return new long[] { first, last };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sends this request to host:port (port -1 means 80) and reads the response; a failed send
     * gives a response with status 0.
     */
    public HttpResponse send(String host, int port) {
        // Any negative port, not just -1, becomes 80.
        if (port < 0) {
            port = 80;
        }
        Socket socket = new Socket();
        try {
            // Connection waits 5 s and each read 10 s; a timeout throws IOException and so gives a
            // status 0 response.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(10000);
            StringBuilder head = new StringBuilder();
            // The version field is not used here: the line always ends in HTTP/1.1, and an empty
            // URI is sent as "/".
            head.append(method).append(' ').append(uri == null || uri.length() == 0 ? "/" : uri).append(" HTTP/1.1\r\n");
            // HOST is added only when no header of that name exists (checked ignoring case), and
            // always carries the port.
            if (!hasHeader("HOST")) {
                head.append("HOST: ").append(host).append(':').append(port).append("\r\n");
            }
            for (Parameter p : headers) {
                if (!p.getName().equalsIgnoreCase("Content-Length")) {
                    head.append(p.getName()).append(": ").append(p.getValue()).append("\r\n");
                }
            }
            // Content-Length always comes from the byte content; contentStream is not sent by this
            // method.
            head.append("Content-Length: ").append(content.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes("ISO-8859-1"));
            out.write(content);
            out.flush();
            // The whole response is read before finally closes the socket; without a
            // Content-Length header its body stays empty.
            return HttpResponse.read(socket.getInputStream());
        } catch (IOException e) {
            Logger.debug("HttpRequest", "[send] " + host + ":" + port + " " + e.getMessage());
            HttpResponse failed = new HttpResponse();
            // Status 0 marks a transport failure and makes isSuccessful false.
            failed.statusCode = 0;
            return failed;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
