package com.torletro.dms.spark.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Headers and body of an HTTP request or response. Header names are matched ignoring case. The
 * body is either bytes (content) or a stream (contentStream) of contentLength bytes.
 */
public class HttpMessage {

    /**
     * Kept in arrival order. addHeader allows duplicate names.
     */
    protected final List<Parameter> headers = new ArrayList<Parameter>();

    /**
     * setContent also maps null to an empty array.
     */
    protected byte[] content = new byte[0];

    public InputStream contentStream = null;

    /** -1 while unknown. */
    protected long contentLength = -1;

    /**
     * Returns the first match. Later headers of the same name are reachable only through
     * getHeaders().
     */
    public Parameter getHeaderField(String name) {
        for (Parameter p : headers) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** @return the header's value, or null when it is absent. */
    public String getHeader(String name) {
        Parameter p = getHeaderField(name);
        return p == null ? null : p.getValue();
    }

    public boolean hasHeader(String name) {
        return getHeaderField(name) != null;
    }

    /** Sets the header, replacing one of the same name. */
    public void setHeader(String name, String value) {
        // Updates only the first header of that name.
        Parameter p = getHeaderField(name);
        if (p != null) {
            p.setValue(value);
        } else {
            headers.add(new Parameter(name, value));
        }
    }

    /** Adds the header even if one of the same name exists. */
    public void addHeader(String name, String value) {
        headers.add(new Parameter(name, value));
    }

    public List<Parameter> getHeaders() {
        return headers;
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public void setContentLength(long length) {
        // Sets only the field. No Content-Length header is written here.
        contentLength = length;
    }

    /** Sets the body; with updateLength the content length becomes its size. */
    public void setContent(byte[] data, boolean updateLength) {
        content = data == null ? new byte[0] : data;
        if (updateLength) {
            contentLength = content.length;
        }
    }

    public void setContent(String text) {
        try {
            // UTF-8 is a required charset, so the fallback exists only to satisfy the checked
            // exception.
            setContent(text.getBytes("UTF-8"), true);
        } catch (UnsupportedEncodingException e) {
            setContent(text.getBytes(), true);
        }
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentString() {
        try {
            return new String(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(content);
        }
    }

    /** Reads one CRLF (or LF) terminated line; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            // A '\r' anywhere in the line is dropped, so "a\rb\n" reads as "ab".
            if (c != '\r') {
                line.write(c);
            }
        }
        // A last line without a newline is still returned. Only an empty read at end of stream
        // gives null.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
        return line.toString("ISO-8859-1");
    }

    /** Reads header lines up to the empty line, then a body of Content-Length bytes. */
    void readHeadersAndBody(InputStream in) throws IOException {
        String line;
        // Stops at the blank line or at end of stream.
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            // Lines with no colon, or with the colon first, are skipped.
            if (colon > 0) {
                addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String len = getHeader("Content-Length");
        // Without a Content-Length header, no body is read and content keeps its previous value.
        if (len != null) {
            int n;
            try {
                // Values above Integer.MAX_VALUE fail to parse and are reported as invalid.
                n = Integer.parseInt(len.trim());
            } catch (NumberFormatException e) {
                throw new IOException("Invalid Content-Length: " + len);
            }
            if (n < 0) {
                throw new IOException("Invalid Content-Length: " + len);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int off = 0;
            while (off < n) {
                // At most 8192 bytes per read and never past n, so bytes after the body stay in
                // the stream.
                int r = in.read(buf, 0, Math.min(buf.length, n - off));
                if (r < 0) {
                    break;
                }
                body.write(buf, 0, r);
                off += r;
            }
            content = body.toByteArray();
            // If the stream ended early, content has fewer than contentLength bytes.
            contentLength = n;
        }
    }
}
