package de.norlalin.htd.android.lib.ui.view.paymentview;

/**
 * Gets the taps on the payment panel's action rows; position 0 is "add payment method".
 */
public interface AddPaymentClickListener {
    void onAddPaymentClicked(int position);
}
