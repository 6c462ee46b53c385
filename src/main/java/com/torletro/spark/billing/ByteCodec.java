package com.torletro.spark.billing;

import android.util.Log;

import com.inapp.billing.iab.util.Base64Util;

/**
 * Handles encoding and decoding byte[].
 */
public final class ByteCodec {
    /**
     * XOR operation for each byte.
     *
     * @param src One of the operands.
     * @param xorBytes One of the operands.
     * @return Result of the XOR operation.
     */
    static byte[] xorBytes(byte[] src, byte[] xorBytes) {
      // The result has the length of src and the key repeats: byte i uses key byte i % key length,
      // e.g. src of 5 with key of 2 uses 0,1,0,1,0. An empty key throws ArithmeticException.
      byte[] res = new byte[src.length];
      for (int i = 0; i < src.length; i++) {
        res[i] = (byte) (src[i] ^ xorBytes[i % xorBytes.length]);
      }
      return res;
    }

    /**
     * Utility function to decode a base64-encoded data.
     *
     * @param str Base64 encoded string.
     * @return byte[] Decoded result.
     */
    static byte[] base64Decode(String str) {
        // Returns null when decoding throws; the error is only logged.
        byte[] result = null;
        try {
            result = Base64Util.decode(str);
        } catch (Exception e)  {
            Log.e("base64Decode", "e = " + e);
        } 
        return result;
    }
}
