// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;

/**
 * Starts the PayPal approval flows. The buyer would approve in the browser; here each flow ends
 * cancelled (BraintreeCancelListener.onCancel with the flow's request code).
 */
public class PayPal {
    public static final int REQUEST_CODE_ONE_TIME_PAYMENT = 13591;
    public static final int REQUEST_CODE_BILLING_AGREEMENT = 13592;

    private PayPal() {
    }

    public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) {
        fragment.runFlow(REQUEST_CODE_ONE_TIME_PAYMENT);
    }

    public static void requestBillingAgreement(BraintreeFragment fragment, PayPalRequest request) {
        fragment.runFlow(REQUEST_CODE_BILLING_AGREEMENT);
    }
}
