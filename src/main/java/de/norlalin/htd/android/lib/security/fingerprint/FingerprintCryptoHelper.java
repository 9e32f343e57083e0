package de.norlalin.htd.android.lib.security.fingerprint;

import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintCryptoData;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.LogHelper;

/**
 * Keeps the PIN encrypted with a fingerprint-bound key of the Android key store. The key may only
 * be used after the finger was recognised; the encrypted PIN and its IV live in the preferences.
 */
public final class FingerprintCryptoHelper {
    private static final String TAG = "FingerprintCrypto";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static final String PREF_PIN = "FINGERPRINT_PIN";
    private static final String PREF_IV = "FINGERPRINT_IV";

    /**
     * Decrypt mode when a PIN was stored with a still valid key, else encrypt mode with a new key.
     * Without fingerprint use (switched off, no sensor or no key store) the crypto object is null
     * and the PIN is typed.
     */
    public FingerprintCryptoData getCryptoData(final String alias) {
        if (!AppSettings.isFingerprintEnabled() || !FingerprintSupport.isAvailable(AppContextHolder.getContext())) {
            return new FingerprintCryptoData(Cipher.ENCRYPT_MODE, null);
        }
        try {
            final KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            final String iv = AppSettings.getPrefs().getString(PREF_IV, "");

            if (keyStore.containsAlias(alias) && !iv.isEmpty()) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey(alias, null),
                            new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
                    return new FingerprintCryptoData(Cipher.DECRYPT_MODE, new FingerprintManager.CryptoObject(cipher));
                } catch (KeyPermanentlyInvalidatedException e) {
                    // a finger was added or removed: the stored PIN can no longer be read
                    LogHelper.logInfo(TAG, "key invalidated, PIN must be entered again");
                    clearPin();
                }
            }

            cipher.init(Cipher.ENCRYPT_MODE, createKey(alias));
            return new FingerprintCryptoData(Cipher.ENCRYPT_MODE, new FingerprintManager.CryptoObject(cipher));
        } catch (GeneralSecurityException | IOException e) {
            LogHelper.logErrorException(TAG, "no fingerprint key", e);
            return new FingerprintCryptoData(Cipher.ENCRYPT_MODE, null);
        }
    }

    /**
     * Encrypts the PIN with the cipher unlocked by the finger and stores it.
     */
    public static void storePin(final Cipher cipher, final String pin) throws GeneralSecurityException {
        final byte[] encrypted = cipher.doFinal(pin.getBytes(StandardCharsets.UTF_8));
        AppSettings.getPrefs().edit()
                .putString(PREF_PIN, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString(PREF_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
    }

    /**
     * Decrypts the stored PIN with the cipher unlocked by the finger.
     */
    public static String readPin(final Cipher cipher) throws GeneralSecurityException {
        final byte[] encrypted = Base64.decode(AppSettings.getPrefs().getString(PREF_PIN, ""), Base64.NO_WRAP);
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    public static void clearPin() {
        final SharedPreferences.Editor editor = AppSettings.getPrefs().edit();
        editor.remove(PREF_PIN).remove(PREF_IV).apply();
    }

    private static SecretKey createKey(final String alias) throws GeneralSecurityException {
        final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        return generator.generateKey();
    }
}
