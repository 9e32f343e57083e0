// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import java.util.UUID;

/**
 * Collects the device data a PayPal purchase carries for fraud checks: a JSON object with a
 * correlation id for this session.
 */
public class DataCollector {
    private DataCollector() {
    }

    public static void collectDeviceData(BraintreeFragment fragment, final BraintreeResponseListener<String> listener) {
        final String deviceData = "{\"correlation_id\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}";
        fragment.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(deviceData);
            }
        });
    }
}
