package com.eltanix.android.util;

/**
 * Standard Base64 (with padding, without line breaks), on the platform's android.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * @throws Base64DecoderException when the text is not valid Base64.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
