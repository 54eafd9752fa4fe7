package com.obbenex.library.inapppurchase.googleplay.util;

public class Base64 {
    /**
     * Encodes without line breaks, so the result can travel in a comma separated message.
     */
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
