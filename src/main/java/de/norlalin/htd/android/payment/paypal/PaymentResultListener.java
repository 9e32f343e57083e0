/*
 * Closes the checkout's shared progress dialog when Braintree delivers a payment result. The
 * result object itself is never read, so data reaches the caller only through
 * NonceCreatedListener.
 */
package de.norlalin.htd.android.payment.paypal;

import android.app.Dialog;

import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.models.BraintreePaymentResult;

public class PaymentResultListener implements BraintreePaymentResultListener {
    private final PayPalCheckout checkout;
    private final Dialog dialog;

    public PaymentResultListener(PayPalCheckout checkout, Dialog dialog) {
        this.checkout = checkout;
        this.dialog = dialog;
    }

    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult paymentResult) {
        checkout.dismissDialog(dialog);
    }
}
