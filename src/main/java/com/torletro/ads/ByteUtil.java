package com.torletro.ads;

import java.io.IOException;
import java.io.InputStream;

/**
 * Byte helpers for parsing binary and line-based stream data.
 */
public final class ByteUtil {

    private static final byte[] hexDigits =
            new byte[]{
                    0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43,
                    0x44, 0x45, 0x46
            };

    /**
     * Decode the byte sequence assuming per its little endian.
     */
    public static long littleEndianToLong(final byte[] bytes)
    {
        long ret = 0L;
        for (int i = 0; i < bytes.length; ++i)
        {
            // The shift is done on long, so up to the first 8 bytes decode
            // correctly. Example: {0x01, 0x02} gives 0x0201.
            ret += ((long)(bytes[i] & 0xFF)) << (8*i);
        }

        return ret;
    }

    /**
     * Decode the byte sequence assuming per its big endian.
     */
    public static long bigEndianToLong(final byte[] bytes)
    {
        long ret = 0L;
        final int length = bytes.length;

        for (int i = 0; i < length; ++i)
        {
            ret += ((long)(bytes[i] & 0xFF)) << (8*(length - i - 1));
        }

        // The result is masked to an unsigned 32-bit value, so {0x01, 0x00} gives 256.
        return ret & 0xFFFFFFFFL;
    }

    /**
     * Reading exactly <code>expectLength</code> bytes from inputStream, save into <code>saveBuffer</code> and
     * return it, or null if the stream ended first.
     */
    public static byte[] readExactly(final InputStream inputStream, final int
            expectedLength, final byte[] readBuffer, final byte[] saveBuffer) throws IOException {

        if (expectedLength <= 0)
        {
            throw new IllegalArgumentException("expectLength should greater than zero.");
        }

        int pos = 0;
        int byteRead = 0;
        // readBuffer must hold at least expectedLength bytes, and saveBuffer too. Short reads loop
        // until the count is met.
        while (expectedLength - pos > 0)
        {
            byteRead = inputStream.read(readBuffer, 0, expectedLength - pos);
            if (byteRead == -1)
            {
                break;
            }
            System.arraycopy(readBuffer, 0, saveBuffer, pos, byteRead);
            pos += byteRead;
        }

        // A partial read followed by end of stream returns null, and the bytes already copied are
        // discarded.
        return (byteRead == -1) ? null : saveBuffer;
    }

    /**
     * Convert bytes into a literal line, stopping at CR, LF or NULL.
     *
     * @return A complete line containing bytes value from SOL to EOL.
     */
    public static String bytesToLine(byte[] bytes)
    {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; ++i)
        {
            byte hit = bytes[i];

            if (hit == '\r' || hit == '\n' || hit == '\0')
            {
                break;
            }

            // Each byte is cast straight to char, so only single-byte characters come out as they
            // were.
            sb.append((char)hit);
        }

        return sb.toString();
    }


}
