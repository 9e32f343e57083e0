package de.norlalin.htd.android.payment.logpay;

/**
 * Receives the state a LogPay check found, or hears that the check failed or could not tell.
 */
public interface StateCallback<T> {
    void onStateChanged(T state);

    void onError();
}
