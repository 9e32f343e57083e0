// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api.models;

/**
 * A one-time reference to payment data, handed to the backend instead of the data itself.
 */
public class PaymentMethodNonce {
    protected final String nonce;
    protected final String description;

    public PaymentMethodNonce(String nonce, String description) {
        this.nonce = nonce;
        this.description = description;
    }

    public String getNonce() {
        return nonce;
    }

    public String getDescription() {
        return description;
    }
}
