package de.norlalin.htd.android.lib.ui.view.produktreadyview;

/**
 * Receives the actions of the buy screen's buttons. Codes: 0 buy, 1 favourite, 2 edit payment
 * method, 3 login (no login yet), 4 add payment method, 5 purchase pending, 6 login (buying
 * disabled), 7 alternative registration, 8 payment methods info link, 9 valid-from date, 10 remove
 * coupon.
 */
public interface BuyButtonListener {
    void onButtonClicked(int action);
}
