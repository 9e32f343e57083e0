// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api.models;

/**
 * The nonce of an approved PayPal account; its description is the account's e-mail address.
 */
public class PayPalAccountNonce extends PaymentMethodNonce {
    public PayPalAccountNonce(String nonce, String email) {
        super(nonce, email);
    }
}
