/*
 * Hands the nonce Braintree created to the checkout's NonceCallback, after closing the shared
 * progress dialog.
 */
package de.norlalin.htd.android.payment.paypal;

import android.app.Dialog;

import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class NonceCreatedListener implements PaymentMethodNonceCreatedListener {

    private final PayPalCheckout checkout;
    private final Dialog dialog;

    public NonceCreatedListener(PayPalCheckout checkout, Dialog dialog) {
        this.checkout = checkout;
        this.dialog = dialog;
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce nonce) {
        checkout.dismissDialog(dialog);
        // The cast requires a PayPalAccountNonce; any other nonce type would throw
        // ClassCastException here.
        checkout.callback.onNonce((PayPalAccountNonce) nonce);
    }
}
