// Stand-in for the Braintree Android SDK 2.x (com.braintreepayments.api:braintree), which talks to the payment provider and cannot be used here; written from its callers.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.models.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners of one PayPal flow; newInstance creates it only with an authorization (client
 * token). Results reach the listeners on the main thread, after the call that started the flow has
 * returned.
 */
public class BraintreeFragment {
    private final List<BraintreeListener> listeners = new ArrayList<>();

    private BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        if (authorization == null || authorization.trim().isEmpty()) {
            throw new InvalidArgumentException("Authorization provided is invalid: " + authorization);
        }
        return new BraintreeFragment();
    }

    public <T extends BraintreeListener> void addListener(T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Delivers the configuration, then the buyer's answer. No PayPal approval can be obtained
     * here, so every flow ends as cancelled by the buyer and no nonce is created.
     */
    void runFlow(final int requestCode) {
        post(new Runnable() {
            @Override
            public void run() {
                Configuration configuration = new Configuration();
                for (BraintreeListener listener : new ArrayList<>(listeners)) {
                    if (listener instanceof ConfigurationListener) {
                        ((ConfigurationListener) listener).onConfigurationFetched(configuration);
                    }
                }
                for (BraintreeListener listener : new ArrayList<>(listeners)) {
                    if (listener instanceof BraintreeCancelListener) {
                        ((BraintreeCancelListener) listener).onCancel(requestCode);
                    }
                }
            }
        });
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
