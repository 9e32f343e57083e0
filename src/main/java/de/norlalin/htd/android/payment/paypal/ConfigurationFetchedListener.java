/*
 * Closes the checkout's shared progress dialog once Braintree reports that its configuration was
 * fetched. Later dismiss calls from the other listeners then find the dialog no longer showing and
 * do nothing.
 */
package de.norlalin.htd.android.payment.paypal;

import android.app.Dialog;

import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.models.Configuration;

public class ConfigurationFetchedListener implements ConfigurationListener {
    private final PayPalCheckout checkout;
    private final Dialog dialog;

    public ConfigurationFetchedListener(PayPalCheckout checkout, Dialog dialog) {
        this.checkout = checkout;
        this.dialog = dialog;
    }

    @Override
    public void onConfigurationFetched(Configuration configuration) {
        checkout.dismissDialog(dialog);
    }
}
