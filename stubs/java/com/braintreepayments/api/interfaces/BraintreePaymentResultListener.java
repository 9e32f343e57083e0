// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.BraintreePaymentResult;

public interface BraintreePaymentResultListener extends BraintreeListener {
    void onBraintreePaymentResult(BraintreePaymentResult result);
}
