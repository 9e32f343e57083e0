// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api.models;

/**
 * What the buyer is asked to approve: a one-time payment of amount (with intent, user action and
 * currency) or, without an amount, a billing agreement.
 */
public class PayPalRequest {
    public static final String INTENT_AUTHORIZE = "authorize";
    public static final String USER_ACTION_COMMIT = "commit";

    private final String amount;
    private String intent = "authorize";
    private String userAction = "";
    private String currencyCode;

    public PayPalRequest() {
        this(null);
    }

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest intent(String intent) {
        this.intent = intent;
        return this;
    }

    public PayPalRequest userAction(String userAction) {
        this.userAction = userAction;
        return this;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }
}
