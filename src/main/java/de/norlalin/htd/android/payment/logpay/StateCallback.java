package de.norlalin.htd.android.payment.logpay;

/**
 * Receives the state a LogPay check found.
 */
public interface StateCallback<T> {
    void onStateChanged(T state);
}
