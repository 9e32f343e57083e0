/*
 * Runs a PayPal checkout for a ticket and then buys the ticket on the backend. Price and currency
 * come from the arguments and feed a PayPalRequest that starts as soon as the view exists. The
 * resulting nonce goes to startPurchase, which sends the purchase request with this fragment as
 * callback. onProcessFinished then either shows the error and goes back, or navigates to
 * R.id.btn_GekaufteTickets.
 */
package de.norlalin.htd.android.payment.paypal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;

public class PayPalWaitFragment extends BaseFragment2 implements NetworkCallback {

    private TextView statusText;
    private String price;
    private String currency;

    public PayPalWaitFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, both fields stay null and go into the PayPalRequest unchanged.
        if(args != null) {
            price = args.getString("price");
            currency = args.getString("currency");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.updateHeader("");
        return inflater.inflate(R.layout.frag_paypal_wait_buy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusText = view.findViewById(R.id.status_text);
        // Replaced by the purchase message once a nonce arrives.
        statusText.setText(R.string.msg_paypal_init);

        try {
            // The authorize intent reserves the amount rather than capturing it immediately. The
            // commit user action lets PayPal show the final pay step.
            PayPalRequest request = new PayPalRequest(price)
                    .intent(PayPalRequest.INTENT_AUTHORIZE)
                    .userAction(PayPalRequest.USER_ACTION_COMMIT)
                    .currencyCode(currency);

            PayPalHelper.NonceCallback noncecb = new PayPalHelper.NonceCallback() {
                @Override
                public void onNonce(PayPalAccountNonce nonce) {
                    // The device PIN is passed along, and this fragment becomes the callback for
                    // the purchase answer.
                    startPurchase(PayPalWaitFragment.this, nonce.getNonce(), DeviceInfo.getPin());
                }
            };
            PayPalHelper.startPayment(getActivity(), request, noncecb, "CHECKOUT");
        } catch (NoClassDefFoundError err) {
            // The PayPal library classes could not be loaded, so a PayPal-unavailable dialog is
            // shown and no request is sent.
            ErrorDialog.showPayPalUnavailable(getContext());
        }
    }

    public void startPurchase(NetworkCallback callback, String nonce, String pin) {
        statusText.setText(R.string.msg_purchase_in_progress);
        // Wraps the second element of the ticket's analytics pair and the nonce in an fbe element.
        // The nonce is inserted without escaping.
        String payload = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>" + AppContext.getTicket().buildAnalyticsParams().second + "<nonce>" + nonce + "</nonce></fbe>";
        // The answer reaches callback.onProcessFinished under this process name, which the success
        // branch below checks for.
        NetworkClient.send(new Request.RequestBuilder().setConnection(callback).setProcessName("paypal.PaypalTicketPurchaseProcess").setPayload(payload).setPin(pin).setIdlingListener(this.getIdlingHost()).build());
    }

    @Override
    public void onProcessFinished(String processName) {
        String error = AppState.getErrorMessage();
        // An error from any process shows a dialog whose action leaves the screen through the
        // system host, if one is attached.
        if (!TextUtils.isEmpty(error)) {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder().setContext(this.getActivity()).setProcessName(processName).setMessage(error).setListener(new NoOpDialogListener() {
                @Override
                public void onAction() {
                    BackNavigator host = PayPalWaitFragment.this.getSystemHost();
                    if (host != null) {
                        host.onBackPressed();
                    }
                }
            }).build());
        } else if (processName.equals("paypal.PaypalTicketPurchaseProcess")) {
            // Clip tickets additionally trigger a broadcast before the navigation.
            if (AppContext.getTicket().isClipTicket()) {
                this.sendClipTicketBroadcast();
            }
            Navigator activity = this.getNavigator();
            if (activity != null) {
                activity.navigateTo(R.id.btn_GekaufteTickets);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "PayPalWait";
    }

}
