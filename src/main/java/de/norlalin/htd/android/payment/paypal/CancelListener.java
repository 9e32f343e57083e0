/*
 * Closes the checkout's shared progress dialog when the user cancels the PayPal flow. The request
 * code is ignored, and the NonceCallback is never reached.
 */
package de.norlalin.htd.android.payment.paypal;

import android.app.Dialog;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;

public class CancelListener implements BraintreeCancelListener {
    private final PayPalCheckout checkout;
    private final Dialog dialog;

    public CancelListener(PayPalCheckout checkout, Dialog dialog) {
        this.checkout = checkout;
        this.dialog = dialog;
    }

    @Override
    public void onCancel(int requestCode) {
        checkout.dismissDialog(dialog);
    }

}
