package de.norlalin.htd.android.lib.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request body of the processes HttpsRequest sends ENCRYPTED.
 * Scheme: AES-128/CBC/PKCS5Padding. The key is the first 16 bytes of SHA-256 over the user's pin
 * hash (the 32-character scode, UTF-8), which the server also holds for that user. A random
 * 16-byte IV is put in front of the cipher text. The body is "{user id}#{Base64(IV + cipher
 * text)}" (Base64 without line breaks), so the server can find the user and with it the key.
 */
public class Crypto {

    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static Crypto instance;

    public final SecureRandom random = new SecureRandom();

    public static synchronized Crypto getInstance() {
        if (instance == null) {
            instance = new Crypto();
        }
        return instance;
    }

    public String encrypt(String plainText, String userId, String pinHash) throws CryptoException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(pinHash.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] body = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, body, 0, iv.length);
            System.arraycopy(encrypted, 0, body, iv.length, encrypted.length);
            return userId + "#" + Base64.encodeToString(body, Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException(e);
        }
    }

    public static class CryptoException extends Exception {
        public CryptoException(Throwable cause) {
            super(cause);
        }
    }
}
