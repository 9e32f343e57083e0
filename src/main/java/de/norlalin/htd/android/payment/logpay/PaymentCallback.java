package de.norlalin.htd.android.payment.logpay;

/**
 * Result of the mobile number check: the number may pay as a guest, or it belongs to a registered
 * user who has to log in first.
 */
public interface PaymentCallback {
    void onNumberVerified(String number);

    void onLoginRequired(String number);
}
