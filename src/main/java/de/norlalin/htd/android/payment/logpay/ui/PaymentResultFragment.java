/*
 * Starts the purchase of the current ticket as soon as its view exists and shows each step in a
 * status text. Mode 1 first gets a nonce from the PayPal checkout and sends it; every other mode
 * sends the card purchase at once. onProcessFinished handles every reply. An error shows a dialog
 * that leaves the screen. A card reply with a redirect URL opens ThreeDSecureDialog, whose result
 * is sent on as a confirm request. Any other reply counts as done and moves to the purchased
 * tickets.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.os.Bundle;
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
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogpayStatus;
import de.norlalin.htd.android.payment.logpay.ThreeDSecureCallback;
import de.norlalin.htd.android.payment.paypal.PayPalHelper;

/**
 * Pays the current ticket directly, without a stored payment method, and shows how far the payment
 * got. Arguments: price, currency, number (the buyer's mobile number), pin (when logged in) and
 * mode (1 = PayPal Express, otherwise credit card). PayPal Express runs the PayPal checkout and
 * sends paypal.PaypalTicketPurchaseProcess; the credit card goes through
 * logpay.LogpayTicketPurchaseProcess and the provider's 3-D Secure page. On success the purchased
 * tickets are shown.
 */
public class PaymentResultFragment extends BaseFragment2 implements NetworkCallback {

    private TextView statusText;
    private String price;
    private String currency;
    private String number;
    private String pin;
    /**
     * 1 selects the nonce checkout. 0, which is also the default when the argument is missing, and
     * any other value select the card purchase.
     */
    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            price = args.getString("price");
            currency = args.getString("currency");
            number = args.getString("number");
            pin = args.getString("pin");
            mode = args.getInt("mode", 0);
        }
        // A missing or empty pin argument falls back to the stored PIN.
        if (StringUtils.isEmpty(pin)) {
            pin = DeviceInfo.getPin();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_payment_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        statusText = view.findViewById(R.id.status_text);
        TextView amountText = view.findViewById(R.id.amount_text);
        amountText.setText(getString(R.string.lbl_payment_amount, price, currency));

        // The purchase starts from onViewCreated because sendPurchase writes to statusText, which
        // exists only from here on.
        if (mode == 1) {
            statusText.setText(R.string.msg_paypal_init);
            try {
                // Authorize intent with commit action, using the argument's price and currency.
                // The server receives the nonce from the checkout, not card data.
                PayPalRequest request = new PayPalRequest(price)
                        .intent(PayPalRequest.INTENT_AUTHORIZE)
                        .userAction(PayPalRequest.USER_ACTION_COMMIT)
                        .currencyCode(currency);
                PayPalHelper.startPayment(getActivity(), request, new PayPalHelper.NonceCallback() {
                    @Override
                    public void onNonce(PayPalAccountNonce nonce) {
                        sendPurchase("paypal.PaypalTicketPurchaseProcess", "<nonce>" + nonce.getNonce() + "</nonce>");
                    }
                }, "CHECKOUT");
            } catch (NoClassDefFoundError e) {
                // NoClassDefFoundError here means the checkout library's classes are not available
                // at runtime. The user gets a dialog instead of a crash, and no request is sent.
                ErrorDialog.showPayPalUnavailable(getContext());
            }
        } else {
            // The card path sends at once; its reply may carry a redirect URL for the 3-D Secure
            // step.
            sendPurchase("logpay.LogpayTicketPurchaseProcess",
                    "<logpayPaymentType>DIRECT_PAYMENT_CREDIT_CARD</logpayPaymentType>");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.title_payment));
    }

    private void sendPurchase(String processName, String payment) {
        // The status switches to in progress before sending; an error or completion overwrites it
        // later.
        statusText.setText(R.string.msg_purchase_in_progress);
        // Wraps the ticket's analytics params (the second value of the pair) and the payment
        // element in one fbe element. This requires AppContext to hold the current ticket.
        String payload = "<fbe><ausgabePortal><handyTicketPortal /></ausgabePortal>"
                + AppContext.getTicket().buildAnalyticsParams().second + payment + "</fbe>";
        send(processName, payload);
    }

    private void send(String processName, String payload) {
        // Every request from this screen, the 3-D Secure confirm included, carries the buyer's
        // number as alias and the resolved PIN.
        NetworkClient.send(new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName(processName)
                .setPayload(payload)
                .setAlias(number)
                .setPin(pin)
                .setIdlingListener(getIdlingHost())
                .build());
    }

    @Override
    public void onProcessFinished(String processName) {
        // Errors are checked first for every process, so a failing confirm also ends here.
        String error = AppState.getErrorMessage();
        if (StringUtils.isNotEmpty(error)) {
            statusText.setText(R.string.msg_payment_failed);
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setMessage(error)
                    .setListener(new NoOpDialogListener() {
                        @Override
                        public void onAction() {
                            // Confirming the error dialog goes back as the back key does, if a
                            // host is present.
                            BackNavigator host = getSystemHost();
                            if (host != null) {
                                host.onBackPressed();
                            }
                        }
                    }).build());
            return;
        }
        String redirectUrl = AppState.getRedirectUrl();
        // A redirect only matters on the card purchase; a redirect URL on any other reply is
        // ignored.
        if (processName.equals("logpay.LogpayTicketPurchaseProcess") && StringUtils.isNotEmpty(redirectUrl)) {
            // Every status the dialog reports, CANCEL included, is sent as
            // logpay.LogpayPspDataConfirmProcess, and that reply comes back through this method.
            new ThreeDSecureDialog(redirectUrl, new ThreeDSecureCallback() {
                @Override
                public void onResult(String payId, LogpayStatus status) {
                    send("logpay.LogpayPspDataConfirmProcess", "<pspData><status>" + status
                            + "</status><payId>" + payId + "</payId></pspData>");
                }
            }).show(getParentFragmentManager(), "3ds");
            return;
        }
        // Reached only for a reply with no error and no card redirect, such as the nonce purchase
        // or the confirm.
        statusText.setText(R.string.msg_payment_done);
        if (AppContext.getTicket().isClipTicket()) {
            // Clip tickets also send the clip ticket broadcast before navigating.
            sendClipTicketBroadcast();
        }
        Navigator navigator = getNavigator();
        if (navigator != null) {
            // Navigation to the purchased tickets is skipped when there is no navigator.
            navigator.navigateTo(R.id.btn_GekaufteTickets);
        }
    }

    @Override
    public String getScreenName() {
        return "PaymentResult";
    }
}
