package de.norlalin.htd.android.lib.produktready;

import android.content.Context;

/**
 * Shows the progress of a ticket purchase inside the buy button (state 3) instead of a progress
 * dialog, and puts the buy state back when the progress ends.
 */
public class BuyProgressHandler {
    private static final String[] PURCHASE_PROCESSES = {
            "logpay.LogpayTicketPurchaseProcess",
            "generic.PurchaseProcess",
            "generic.TicketErwerbsProzess",
            "paypal.PaypalTicketPurchaseProcess",
            "logpay.LogpayPspDataConfirmProcess"
    };

    private final BuyView buyView;
    private boolean inProgress = false;

    public BuyProgressHandler(BuyView buyView) {
        this.buyView = buyView;
    }

    /**
     * Takes over the progress of a purchase process; returns false for any other process, whose
     * progress the caller shows itself.
     */
    public boolean handleProgress(Context context, String processName) {
        for (String purchase : PURCHASE_PROCESSES) {
            if (purchase.equals(processName)) {
                inProgress = true;
                buyView.setBuyButtonState(3);
                return true;
            }
        }
        return false;
    }

    public void hideProgress() {
        if (inProgress) {
            inProgress = false;
            buyView.setBuyButtonState(1);
        }
    }
}
