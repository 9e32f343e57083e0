package de.norlalin.htd.android.payment.logpay;

/**
 * Receives the outcome of the 3-D Secure page: the payment id and how the buyer left the page.
 */
public interface ThreeDSecureCallback {
    void onResult(String payId, LogpayStatus status);
}
