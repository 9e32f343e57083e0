package de.norlalin.htd.android.payment.logpay;

/**
 * Result of a LogPay check: onResult with the value, or onError when the reply carried an error.
 */
public interface ResultCallback<T> {
    void onResult(T result);

    void onError();
}
