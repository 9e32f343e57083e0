package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/**
 * The cipher mode (Cipher.ENCRYPT_MODE or DECRYPT_MODE) and the crypto object a fingerprint
 * unlocks; the crypto object is null when the PIN is only typed.
 */
public final class FingerprintCryptoData {
    public final int mode;
    public final FingerprintManager.CryptoObject cryptoObject;

    public FingerprintCryptoData(int mode, FingerprintManager.CryptoObject cryptoObject) {
        this.mode = mode;
        this.cryptoObject = cryptoObject;
    }

    public int getMode() {
        return mode;
    }

    public FingerprintManager.CryptoObject getCryptoObject() {
        return cryptoObject;
    }
}
