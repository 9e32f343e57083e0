package de.norlalin.htd.android.lib.pauswahl;

import de.norlalin.htd.android.payment.PaymentMethod;

/**
 * Gets the payment method the user picked in a payment method list.
 */
public interface PaymentMethodProvider {
    void onPaymentMethodSelected(PaymentMethod paymentMethod);
}
