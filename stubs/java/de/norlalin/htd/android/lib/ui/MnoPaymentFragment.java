// Stand-in for payment through the mobile operator's bill (MNO billing), written from its caller
// DirectPaymentHandler: the operator's billing service cannot be had here, so the payment is
// always reported as cancelled and nothing is charged.
package de.norlalin.htd.android.lib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;

/**
 * Argument "mobile_number": the verified number the ticket would be billed to.
 */
public class MnoPaymentFragment extends BaseFragment2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final Bundle args = getArguments();
        final String number = args != null ? args.getString("mobile_number", "") : "";
        final TextView status = new TextView(inflater.getContext());
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);
        status.setPadding(padding, padding, padding, padding);
        status.setText(getString(R.string.msg_mno_payment_cancelled, number));
        return status;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.lbl_mobile_billing));
    }

    @Override
    public String getScreenName() {
        return "MnoPayment";
    }
}
