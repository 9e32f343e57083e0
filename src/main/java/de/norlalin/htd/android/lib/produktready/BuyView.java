package de.norlalin.htd.android.lib.produktready;

import androidx.annotation.ColorInt;

/**
 * The buy button block: its state decides the button text and the action it reports (see
 * BuyWithPaymentMethodView). States: 0 not logged in, 1 buy, 2 no payment method, 3 pending,
 * 4 buying disabled.
 */
public interface BuyView {
    void setBuyButtonState(int state);

    void setBuyButtonState(int state, String message, @ColorInt int textColor);

    /**
     * Also shows the coupon row with couponValue.
     */
    void setBuyButtonState(int state, String message, String couponValue, @ColorInt int textColor);
}
