// Stand-in for the maker's separate library class de.norlalin.sys4.lib.Base64Codec (not available), written from its callers: plain Base64 via android.util.Base64.
package de.norlalin.sys4.lib;

import android.util.Base64;

public final class Base64Codec {

    private Base64Codec() {
    }

    /**
     * Standard Base64 on one line, with padding.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Reads standard Base64; line breaks are ignored.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
