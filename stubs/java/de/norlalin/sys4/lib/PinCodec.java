// Stand-in for the maker's separate library class de.norlalin.sys4.lib.PinCodec (not available), written from its callers: the MD5 hash of a PIN or other text.
package de.norlalin.sys4.lib;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PinCodec {

    private final String value;

    public PinCodec(String value) {
        this.value = value;
    }

    /**
     * The 16 bytes of the MD5 digest of the UTF-8 text.
     */
    public byte[] digest() {
        try {
            return MessageDigest.getInstance("MD5").digest(value.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    /**
     * The digest as 32 lower-case hex characters.
     */
    public String encode() {
        StringBuilder sb = new StringBuilder(32);
        for (byte b : digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
