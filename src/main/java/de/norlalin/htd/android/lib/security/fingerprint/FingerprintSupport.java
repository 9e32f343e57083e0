package de.norlalin.htd.android.lib.security.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Whether this device can log in with a fingerprint.
 */
public final class FingerprintSupport {

    /**
     * @return true when the device has a fingerprint sensor and at least one enrolled finger
     */
    public static boolean isAvailable(final Context context) {
        final FingerprintManager manager = context == null ? null
                : (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
