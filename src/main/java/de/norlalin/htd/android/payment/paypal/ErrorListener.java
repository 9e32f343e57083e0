/*
 * Handles any Braintree error by closing the checkout's progress dialog and printing the stack
 * trace. The NonceCallback is not called, and no message reaches the user.
 */
package de.norlalin.htd.android.payment.paypal;

import android.app.Dialog;

import com.braintreepayments.api.interfaces.BraintreeErrorListener;

public class ErrorListener implements BraintreeErrorListener {
    private final PayPalCheckout checkout;
    private final Dialog dialog;

    public ErrorListener(PayPalCheckout checkout, Dialog dialog) {
        this.checkout = checkout;
        this.dialog = dialog;
    }

    @Override
    public void onError(Exception error) {
        checkout.dismissDialog(dialog);
        error.printStackTrace();
    }
}
