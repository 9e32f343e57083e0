/*
 * Notifies the caller of MonheimAuthFragment that authentication succeeded.
 */
package de.norlalin.htd.android.payment.monheim;

public interface MonheimAuthCallback {
    void onAuthSuccess();
}
