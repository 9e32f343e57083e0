// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api.models;

/**
 * What the buyer is asked to approve: a one-time payment of amount (with intent, user action and
 * currency) or, without an amount, a billing agreement. No flow reaches approval here, so nothing
 * reads the values.
 */
public class PayPalRequest {
    public static final String INTENT_AUTHORIZE = "authorize";
    public static final String USER_ACTION_COMMIT = "commit";

    public PayPalRequest() {
    }

    public PayPalRequest(String amount) {
    }

    public PayPalRequest intent(String intent) {
        return this;
    }

    public PayPalRequest userAction(String userAction) {
        return this;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        return this;
    }
}
