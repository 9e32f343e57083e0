package de.norlalin.htd.android.payment.logpay;

/**
 * Outcome of a LogPay 3-D Secure check. Its name is sent as the status of the pspData confirm
 * request.
 */
public enum LogpayStatus {
    SUCCESS,
    ERROR,
    CANCEL
}
