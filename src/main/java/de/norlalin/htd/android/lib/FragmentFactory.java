package de.norlalin.htd.android.lib;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.payment.logpay.model.CheckoutPaymentResult;
import de.norlalin.htd.android.payment.logpay.ui.LogpayPaymentFragment;

/**
 * Builds the screens that follow a server reply.
 */
public final class FragmentFactory {

    private FragmentFactory() {
    }

    /**
     * The LogPay page on which the payment data of the new method (paymentType POSTDD, POSTCC or
     * PREPAY) is entered, as the add-method or checkout reply named it.
     */
    public static Fragment createPaymentFragment(CheckoutPaymentResult result, String paymentType) {
        return LogpayPaymentFragment.newInstance(result != null ? result.getRedirectUrl() : "");
    }
}
