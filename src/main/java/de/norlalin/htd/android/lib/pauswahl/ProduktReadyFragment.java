/*
 * Drives the screen where the user confirms a chosen ticket and buys it. After the view exists,
 * the fragment requests the price and the direct payment methods, and also the saved payment
 * methods when the session's accepted flag is set. Each reply lands in onProcessFinished, which
 * maps the process name to a handler that fills the view, shows a filter list or reports a
 * purchase result. A buy click goes through startPurchase, which gets a PIN (stored or from the
 * fingerprint dialog) and calls pay, which picks a PaymentService call by payment type; PayPal
 * checkout and 3-D Secure redirects add a callback round trip first. The current ticket lives in
 * AppContext and several methods rewrite it, while priceInfo, selectedPayment and couponPayment
 * hold the state that later steps read.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Favorite;
import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.DialogUtil;
import de.norlalin.htd.android.lib.dialog.DateDialog;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.FingerprintDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.MonheimDialogs;
import de.norlalin.htd.android.lib.dialog.listener.ActionListener;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.analytics.util.PriceParser;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.callback.PinCallback;
import de.norlalin.htd.android.lib.kvp.KvpCodes;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkError;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.model.NetworkInfo;
import de.norlalin.htd.android.lib.pauswahl.produktready.DirectPaymentHandler;
import de.norlalin.htd.android.lib.pauswahl.produktready.PaymentCredentials;
import de.norlalin.htd.android.lib.pauswahl.produktready.PaymentTerms;
import de.norlalin.htd.android.lib.pauswahl.obj.BookingOption;
import de.norlalin.htd.android.lib.pauswahl.obj.FilterSelection;
import de.norlalin.htd.android.lib.pauswahl.obj.PurchaseInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketFilter;
import de.norlalin.htd.android.lib.payment.PaymentService;
import de.norlalin.htd.android.lib.produktready.BuyProgressHandler;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.ui.view.paymentview.AddPaymentClickListener;
import de.norlalin.htd.android.lib.ui.view.paymentview.PaymentView;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.BuyButtonListener;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.DirectPaymentMethodsAdapter;
import de.norlalin.htd.android.lib.ui.view.produktreadyview.ProduktReadyView;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.PaymentMethod;
import de.norlalin.htd.android.payment.PaymentMethods;
import de.norlalin.htd.android.payment.logpay.LogpayStatus;
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker;
import de.norlalin.htd.android.payment.logpay.ThreeDSecureCallback;
import de.norlalin.htd.android.payment.logpay.model.PaymentMethodType;
import de.norlalin.htd.android.payment.logpay.ui.ChangeUserDataFragment;
import de.norlalin.htd.android.payment.logpay.ui.LogpayRegistrationFragment;
import de.norlalin.htd.android.payment.logpay.ui.PaymentMethodFragment;
import de.norlalin.htd.android.payment.logpay.ui.ThreeDSecureDialog;
import de.norlalin.htd.android.payment.paypal.PayPalHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Shows the chosen ticket, fetches its price and the payment methods, and starts the purchase. All
 * network replies come back through onProcessFinished.
 */
public class ProduktReadyFragment extends BaseFragment2 implements
        NetworkCallback,
        AdapterView.OnItemClickListener,
        PaymentMethodProvider,
        AddPaymentClickListener, BuyButtonListener, DirectPaymentMethodsAdapter.ProduktReadyActionListener {


    /**
     * Shows the filter choices when a price reply carries a filter; onProcessFinished and
     * showProductData toggle it against productReadyView so only one of the two is visible.
     */
    public ListView listView;
    public ProduktReadyView productReadyView;
    /**
     * Set from each price reply; null when the reply has no booking option or no filter.
     * onItemClick reads its type to know which ticket parameter a tapped row sets.
     */
    public TicketFilter filter;
    /**
     * Booking option from the latest price reply. startPurchase and startPayPal stop with a
     * price-missing dialog while it is null, and pay reads its price value and free flag.
     */
    public BookingOption priceInfo;
    public NetworkInfo networkInfo;
    /**
     * Method that pay dispatches on. It is set by the user's choice in onPaymentMethodSelected, to
     * the first fetched method in handlePaymentMethods, or to the second method picked after a
     * partial coupon. It is cleared in onDestroyView.
     */
    public PaymentMethod selectedPayment;
    /**
     * Holds a coupon that did not cover the price, once the user has picked a second method. While
     * it is a COUPON, LOGPAY and PAYPAL purchases pass the coupon along, and the PayPal total is
     * reduced by its amount.
     */
    public PaymentMethod couponPayment;
    /**
     * Carries the PIN that pay and startPurchase record, so it survives recreation. onCreate
     * replaces this instance from the saved bundle, and onSaveInstanceState writes it back.
     */
    public PaymentCredentials savedState = new PaymentCredentials();
    /**
     * Built in onViewCreated, so nothing that reads isAccepted may run before that. Its accepted
     * flag chooses between the logged-in path and the guest path in almost every method here.
     */
    public PaymentTerms session;
    public PaymentView paymentView;
    /**
     * Rows for the filter list, each a map with "title", "icon" and "filterpos" keys.
     * buildFilterItems replaces it, and onItemClick reads it back by list position.
     */
    public ArrayList<HashMap<String, Object>> filterItems = new ArrayList<>();
    /**
     * Created in onViewCreated from the view's buy listener. hideProgress and onProgress forward
     * to it.
     */
    public BuyProgressHandler productReadyHelper;
    /**
     * Ticket description returned by productReadyView.showTicket. It is refreshed when a price
     * reply carries a filter selection, and it is handed to DirectPaymentHandler.
     */
    public String ticketText;
    /**
     * Stops showVrrNotice from opening its dialog more than once per fragment instance.
     */
    public boolean vrrNoticeShown = false;

    @Override
    public void hideProgress() {
        // Besides the base progress, this also clears the buy button's own progress through
        // productReadyHelper, which only exists after onViewCreated.
        super.hideProgress();
        productReadyHelper.hideProgress();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so session, productReadyView and paymentView already exist.
        // The ticket is shown first so ticketText is set before any direct payment handling.
        // saveAgbsCount reads the session. The price request always goes out, the saved methods
        // only for an accepted session, and the direct methods always, with the process chosen by
        // the accepted flag.
        super.onActivityCreated(savedInstanceState);
        final Ticket ticket = AppContext.getTicket();
        ticketText = productReadyView.showTicket(ticket);
        networkInfo = new NetworkInfo(getResources());
        saveAgbsCount();
        updateFavoritState(ticket);
        requestPriceInfo();
        new PaymentTerms.Builder().applyTo(session);
        // The button is set before any payment method reply arrives. After onDestroyView this
        // means the no-selection state until handlePaymentMethods picks the first method.
        updateBuyButton(selectedPayment);
        paymentView.setVisibleWithListener(session.isAccepted(), this);
        if (session.isAccepted()) requestPaymentMethods();
        fetchDirectPaymentProcess();
        LogpayStatusChecker.getInstance().loadOrganisationFeatures(getContext());
        showVrrNotice();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restore replaces savedState; on a first start the empty instance from the field
        // initialiser stays.
        if (savedInstanceState != null) {
            savedState = PaymentCredentials.fromBundle(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_produkt_ready_new, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A rebuilt view starts without a chosen method or a coupon, and a pending partial-coupon
        // split is dropped.
        selectedPayment = null;
        couponPayment = null;
    }

    @Override
    public void onItemClick(final AdapterView<?> arg0, final View arg1, final int position, final long arg3) {
        // position indexes filterItems, not the mask. "filterpos" holds the mask index as a
        // string. For a mask "0110" the rows are for indexes 1 and 2, so tapping row 0 sets param
        // bit 1 of the filter's type. The ticket is then written back and the price requested
        // again, and that reply may show another filter or the product.
        final int filterPos = Integer.parseInt((String) filterItems.get(position).get("filterpos"));
        final Ticket ticket = AppContext.getTicket();
        ticket.setParamBit(filter.getType(), filterPos);
        AppContext.setTicket(ticket);
        requestPriceInfo();
    }

    @Override
    public void onProgress(final String message) {
        // Any progress is hidden first. The message goes to the base class only when
        // productReadyHelper does not handle it.
        hideProgress();
        if (!productReadyHelper.handleProgress(getContext(), message))
            super.onProgress(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.title_SieMoechten));
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        savedState.saveTo(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Undoes any registration made by openPaymentPanel, so the back navigator no longer points
        // at this fragment once it is stopped.
        final BackNavigator nav = getSystemHost();
        if (nav != null) nav.clearActiveFragment();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The accepted flag comes from hasDatabaseEntries(). The session has to be built before
        // the view calls below that take it.
        session = new PaymentTerms.Builder().setAccepted(hasDatabaseEntries()).build();

        productReadyView = (ProduktReadyView) findView(R.id.produkt_ready_view);
        productReadyView.setVisibilityFavoritBtn(getActivity(), session);
        productReadyView.setVisibilityVfdBtn(AppContext.getTicket());
        productReadyView.setClickListener(this);
        // A touch-down anywhere on the product view closes an open payment panel and drops the
        // back-navigator registration. Returning false leaves the event unconsumed, so the view
        // still handles it.
        productReadyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                if (paymentView.getVisibility() == View.VISIBLE && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    paymentView.hidePanel();
                    final BackNavigator nav = getSystemHost();
                    if (nav != null) nav.clearActiveFragment();
                }
                return false;
            }
        });
        // Needs productReadyView to have been found first, because the helper is built from its
        // buy listener.
        productReadyHelper = new BuyProgressHandler(productReadyView.getBuyWithPaymentMethodListener());
        listView = view.findViewById(R.id.select_listview);
        paymentView = view.findViewById(R.id.payments_view);
        paymentView.setPaymentMethodsAdapters(this);
        // The panel stays hidden until openPaymentPanel shows it.
        paymentView.setVisibility(View.GONE);
    }



    @Override
    public void logBackPressed() {
        // Only acts while the payment panel is open: it closes the panel and clears the active
        // fragment. Otherwise it does nothing.
        if (paymentView.getVisibility() == View.VISIBLE) {
            paymentView.hidePanel();

            final BackNavigator nav = getSystemHost();
            if (nav != null) nav.clearActiveFragment();
        }
    }

    /**
     * Dispatches on the type string of selectedPayment. A type other than LOGPAY, PAYPAL, COUPON
     * or MONHEIM_PASS sends nothing. With no selection, the PIN is kept in savedState and a toast
     * asks the user to choose a method.
     */
    public final void pay(final String pin) {
        if (selectedPayment != null) {
            if (selectedPayment.getType().equals("LOGPAY")) {
                // A LOGPAY purchase that follows a partial coupon is sent with the ticket through
                // sendTicketWithPaymentMethod. A LOGPAY purchase without a coupon uses the LOGPAY
                // purchase call with networkInfo.
                if (couponPayment != null && couponPayment.getType().equals("COUPON")) {
                    PaymentService.INSTANCE.sendTicketWithPaymentMethod(this, selectedPayment, AppContext.getTicket(), priceInfo, pin);
                } else {
                    PaymentService.INSTANCE.sendLogpayTicketPurchase(this, networkInfo, selectedPayment, pin, priceInfo);
                }
            } else if (selectedPayment.getType().equals("PAYPAL")) {
                if (priceInfo.isFree()) {
                    // A free price skips PayPal entirely and sends empty nonce and device-data
                    // strings with no coupon.
                    PaymentService.INSTANCE.sendPaymentMethodPurchase(this, selectedPayment, "", "", pin, priceInfo, false);
                } else {
                    // Subtype "PAYPAL" purchases with device data. Every other PayPal subtype
                    // goes through the checkout flow in startPayPal.
                    if (selectedPayment.getSubtype().equals("PAYPAL")) {
                        try {
                            // The PayPal library classes may fail to load at runtime.
                            // NoClassDefFoundError is caught so a dialog is shown instead of the
                            // app crashing.
                            PayPalHelper.collectDeviceData(getActivity(), new PayPalHelper.DeviceDataCallback() {
                                @Override
                                public void onDeviceData(final String deviceData) {
                                    // The coupon check runs when the callback fires, so it sees
                                    // couponPayment as it is at that moment.
                                    final boolean isCoupon = couponPayment != null && couponPayment.getType().equals("COUPON");
                                    PaymentService.INSTANCE.sendPaymentMethodPurchase(ProduktReadyFragment.this, selectedPayment, "", deviceData, pin, priceInfo, isCoupon);
                                }
                            });
                        } catch (final NoClassDefFoundError e) {
                            ErrorDialog.showPayPalUnavailable(getContext());
                        }
                    } else {
                        startPayPal();
                    }
                }
            } else if (selectedPayment.getType().equals("COUPON")) {
                // A coupon that covers the price buys the ticket directly. Otherwise the user
                // picks a second method: the coupon moves to couponPayment, the picked method
                // becomes selectedPayment, and the button shows both labels, the coupon as payment
                // 1 and the other as payment 2. The next buy click runs pay again under the new
                // method's type.
                if (selectedPayment.coversAmount(priceInfo.getPriceValue())) {
                    PaymentService.INSTANCE.sendGenericTicketPurchase(this, AppContext.getTicket(), priceInfo, pin);
                } else {
                    DialogUtil.showPaymentMethodChooser(getActivity(), new PaymentMethodProvider() {
                        @Override
                        public void onPaymentMethodSelected(final PaymentMethod pm) {
                            couponPayment = selectedPayment;
                            selectedPayment = pm;
                            final ProduktReadyView view = productReadyView;
                            final String title = getPaymentLabel(selectedPayment, false);
                            final String couponTitle = getPaymentLabel(couponPayment, true);
                            view.setBuyButtonState(1, title, couponTitle, -1);
                        }
                    }, ProduktReadyFragment.this);
                }
            } else if (selectedPayment.getType().equals("MONHEIM_PASS")) {
                PaymentService.INSTANCE.sendMonheimPassPurchase(this, selectedPayment, pin, priceInfo);
            }
        } else {
            // Keeps the PIN so it is available later, for example to ChangeUserDataFragment in
            // handleError.
            savedState.setPin(pin);
            Toast.makeText(getContext(), "Please select payment method", Toast.LENGTH_LONG).show();
        }
    }

    public final void payWithoutAuth() {
        // The empty PIN reaches pay unchanged; it is also what startPurchase uses when no method
        // is selected.
        pay("");
    }

    public final void startLogin() {
        // The bundle names this class as the target and "byname" as the next action, so the login
        // flow can return here.
        navigateTo(LoginFragment.newInstance(new LoginBundle.LoginBundleBuilder()
                .setMessage(getString(R.string.msg_login_with))
                .setNextAction("byname")
                .setTargetClass(ProduktReadyFragment.class).build()));
    }

    /**
     * Needs priceInfo. With an accepted session it starts a PayPal checkout and sends the nonce
     * from the callback as the purchase. Otherwise it hands the PayPal express type to
     * DirectPaymentHandler with no PIN.
     */
    public final void startPayPal() {
        if (priceInfo == null) {
            ErrorDialog.showPriceMissing(getContext());
            return;
        }

        boolean isCoupon = false;
        if (session.isAccepted()) {
            isCoupon = couponPayment != null && couponPayment.getType().equals("COUPON");
            try {
                String total = priceInfo.getPriceAmount();
                if (isCoupon) {
                    // A price value of 8.00 less a coupon amount of 3.00 gives a total of 5.00,
                    // the part PayPal has to cover.
                    total = priceInfo.getPriceValue().subtract(couponPayment.getAmount()).toString();
                }

                // The request authorises, rather than captures, the total with a commit user
                // action, in the currency of the booking option.
                final PayPalRequest payPalRequest = new PayPalRequest(total).intent(PayPalRequest.INTENT_AUTHORIZE)
                        .userAction(PayPalRequest.USER_ACTION_COMMIT).currencyCode(priceInfo.getCurrency());
                // isCoupon is assigned twice, so a final copy is needed for the anonymous callback
                // to capture it.
                final boolean coupon = isCoupon;
                final PayPalHelper.NonceCallback callback = new PayPalHelper.NonceCallback() {
                    @Override
                    public void onNonce(final PayPalAccountNonce paymentMethodNonce) {
                        // The purchase uses the device PIN from DeviceInfo, not the PIN entered on
                        // this screen, and passes null device data.
                        PaymentService.INSTANCE.sendPaymentMethodPurchase(ProduktReadyFragment.this, selectedPayment,
                                paymentMethodNonce.getNonce(), null, DeviceInfo.getPin(), priceInfo, coupon);
                    }
                };
                PayPalHelper.startPayment(getActivity(), payPalRequest, callback, "CHECKOUT");
            } catch (NoClassDefFoundError e) {
                ErrorDialog.showPayPalUnavailable(getContext());
            }
        } else {
            new DirectPaymentHandler(null, false).handlePaymentType(getActivity(),
                    priceInfo, ticketText, "DIRECT_PAYMENT_PAYPAL_EXPRESS");
        }
    }

    /**
     * Guests are sent to login. For an accepted session, a stored PIN is recorded and used at
     * once. Without one, a selected method first goes through the fingerprint dialog, whose
     * callback calls pay. No selection calls payWithoutAuth, which ends in pay's toast asking for
     * a method.
     */
    public final void startPurchase() {
        if (priceInfo == null) {
            ErrorDialog.showPriceMissing(getContext());
            return;
        }
        if (session.isAccepted()) {
            final String pin = getStoredPin();
            if (StringUtils.isNotEmpty(getStoredPin())) {
                savedState.setPin(pin);
                pay(pin);
            } else {
                if (selectedPayment != null) {
                    final PinCallback callback = new PinCallback() {
                        @Override
                        public void onPinEntered(final String pin) {
                            pay(pin);
                        }
                    };
                    FingerprintDialogs.showFingerprintVerification(getActivity(), callback);
                } else {
                    payWithoutAuth();
                }
            }
        } else {
            startLogin();
        }
    }

    /**
     * Confirms a 3-D Secure result from ThreeDSecureDialog. The pin argument fills the payId
     * element and the status its own element, while the request itself carries the device PIN. The
     * reply comes back as logpay.LogpayPspDataConfirmProcess and is handled like a purchase
     * result.
     */
    public final void sendPspData(final String pin, final LogpayStatus status) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<pspData>");
        sb.append("<status>").append(status.toString()).append("</status>");
        sb.append("<payId>").append(pin).append("</payId>");
        sb.append("</pspData>");
        final Request request = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("logpay.LogpayPspDataConfirmProcess")
                .setPayload(sb.toString())
                .setPin(DeviceInfo.getPin())
                .setIdlingListener(getIdlingHost())
                .build();
        NetworkClient.send(request);
    }

    /**
     * Runs for every purchase-type reply, success included. An error with a message shows a
     * dialog: code 4001 offers ChangeUserDataFragment with the saved PIN, and any other code shows
     * the processing error, goes back on confirm when the code is 10, and resets the buy button.
     * No error, or one without a message, counts as success: clip tickets trigger a broadcast,
     * then the purchased tickets screen opens.
     */
    public final void handleError(final String processName, @Nullable final NetworkError error) {
        if (error != null && StringUtils.isNotEmpty(error.getMessage())) {
            if (error.getCode() == 4001) {
                MonheimDialogs.showTokenExpired(getContext(), new ActionListener() {
                    @Override
                    public void onAction() {
                        navigateTo(ChangeUserDataFragment.newInstance(savedState.getPin()));
                    }
                });
            } else {
                ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setProcessName(processName)
                        .setErrorMessage(error.getMessage())
                        .setMessage(getString(R.string.msg_FehlerVerarb))
                        .setListener(new NoOpDialogListener() {
                            @Override
                            public void onAction() {
                                if (getSystemHost() != null) {
                                    if (error.getCode() == 10) {
                                        getSystemHost().onBackPressed();
                                    }
                                }
                            }
                        }).build());
                updateBuyButton(selectedPayment);
            }
        } else {
            if (AppContext.getTicket().isClipTicket()) {
                sendClipTicketBroadcast();
            }
            final Navigator nav = getNavigator();
            if (nav != null) nav.navigateTo(R.id.btn_GekaufteTickets);
        }
    }

    /**
     * Guests get a state that depends on AppConfig.isBuyingDisabled, with the brand's buy label. A
     * logged-in user with a method gets that method's title, and one without a method gets the
     * state with no label. The numeric states are passed to the view as they are.
     */
    public final void updateBuyButton(final PaymentMethod pm) {
        if (!session.isAccepted()) {
            final AppConfig appConfig = AppConfig.getInstance(getContext());
            productReadyView.setBuyButtonState(appConfig.isBuyingDisabled() ? 4 : 0, BrandConfig.getBuyButtonLabel(getContext()));
        } else if (pm != null) {
            productReadyView.setBuyButtonState(1, getPaymentTitle(pm));
        } else {
            productReadyView.setBuyButtonState(2);
        }
    }

    public final String getPaymentLabel(@Nullable final PaymentMethod pm, final boolean coupon) {
        // Returns null for a null method. Otherwise it formats as "<payment title> <n>: <name>
        // <description>", with n being 1 for the coupon and 2 for the other method.
        return pm == null ? null : String.format("%s %d: %s %s", getString(R.string.title_payment), coupon ? 1 : 2, getString(pm.getNameResId()), pm.getDescription());
    }

    public final void requestPaymentMethods() {
        // RequestFactory builds the request with this fragment as the connection, so the reply
        // arrives in onProcessFinished.
        final Request request = RequestFactory.paymentMethodsRequest(this, getIdlingHost()).build();
        NetworkClient.send(request);
    }

    public final void saveAgbsCount() {
        // Writes the product config's default count under the "agbs" config key, and only when
        // needsAgreement returns true.
        if (session.needsAgreement(getActivity())) {
            final int count = ProductConfig.getInstance(getActivity()).getDefaultAgb();
            HandyTicketDatabase.getInstance(getActivity()).setConfigItem("agbs", String.valueOf(count));
        }
    }

    public final void showVrrNotice() {
        // Shows only when KvpCodes.isCodeActive is true and the product config text is not empty.
        // The flag is set only when the dialog is actually shown, so an empty text lets a later
        // call try again.
        if (KvpCodes.isCodeActive() && !vrrNoticeShown) {
            final String text = ProductConfig.getInstance(getContext()).getTextBeforeBuyFromInfo();
            if (StringUtils.isNotEmpty(text)) {
                vrrNoticeShown = true;
                InfoDialogs.createInfoDialog(getActivity(), getString(R.string.title_Informations), text, "DO_NOT_SHOW_VRR_ADAPT_TICKET_VALIDITY");
            }
        }
    }

    public final void openPaymentPanel() {
        // Guests never get the panel. Registering this fragment with the back navigator is undone
        // by logBackPressed, the touch listener, onPaymentMethodSelected and onStop.
        if (session.isAccepted()) {
            paymentView.showPanel();

            final BackNavigator nav = getSystemHost();
            if (nav != null) nav.setActiveFragment(ProduktReadyFragment.this);
        }
    }

    public final void showDirectPaymentMethods() {
        // Both direct payment replies end here; the list comes from AppState, filled by the reply.
        productReadyView.setDirectPaymentMethodsList(AppState.getDirectPaymentMethods(), this);
    }

    public final void updateFavoritState(final Ticket ticket) {
        // Only NORMAL tickets can be favourites, and for them the state is set only when the
        // database already holds the entry. The entry is built from the AppContext ticket, not
        // from the parameter. Every other variant gets -1.
        if (ticket.getVariant() == Ticket.TicketVariant.NORMAL) {
            final Favorite entry = AppContext.getTicket().toDbEntry();
            if (HandyTicketDatabase.getInstance(getActivity()).hasFavorit(entry)) {
                productReadyView.setFavoritState(1);
            }
        } else {
            productReadyView.setFavoritState(-1);
        }
    }

    /**
     * Abo variants use the Abo price process. The payload wraps a portal element and the second
     * half of the pair from ticket.buildAnalyticsParams(); buildAnalyticsParams uses the first
     * half. Filter taps and date changes call this again, and each reply is handled by the price
     * cases of onProcessFinished.
     */
    public final void requestPriceInfo() {
        final Ticket ticket = AppContext.getTicket();
        final String requestProcess = ticket.getVariant() == Ticket.TicketVariant.WSW_ABO ? "generic.AboPreisAuskunftProzess" : "generic.PreisAuskunftProzess";

        final StringBuilder sb = new StringBuilder();
        sb.append("<fbe>");
        sb.append("<ausgabePortal><handyTicketPortal /></ausgabePortal>");
        sb.append(ticket.buildAnalyticsParams().second);
        sb.append("</fbe>");

        final Request request = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName(requestProcess)
                .setPayload(sb.toString())
                .setIdlingListener(getIdlingHost())
                .build();
        NetworkClient.send(request);
    }

    @Override
    public void onProcessFinished(final String processName) {
        // The error comes from shared AppState, not from the callback. Its message becomes
        // errorText, which is empty when there is no error.
        LogHelper.logInfo("ProduktReady", "onDataAvailable(" + processName + ")");
        final NetworkError error = AppState.getNetworkError();
        final String errorText;
        if (error != null) {
            errorText = error.getMessage();
        } else {
            errorText = "";
        }
        final int processId;
        // The process name is first mapped to a local id and then dispatched. Names not listed map
        // to -1 and are ignored.
        switch (processName) {
            case "generic.AboPreisAuskunftProzess":
                processId = 1;
                break;
            case "generic.PreisAuskunftProzess":
                processId = 0;
                break;
            case "logpay.LogpayTicketPurchaseProcess":
                processId = 2;
                break;
            case "generic.PurchaseProcess":
                processId = 3;
                break;
            case "generic.TicketErwerbsProzess":
                processId = 4;
                break;
            case "paypal.PaypalTicketPurchaseProcess":
                processId = 5;
                break;
            case "logpay.LogpayPspDataConfirmProcess":
                processId = 6;
                break;
            case "web.FetchPaymentMethodsUnifiedProcess":
                processId = 7;
                break;
            case "web.FetchOrgDirectPaymentProcess":
                processId = 8;
                break;
            case "web.FetchUserDirectPaymentProcess":
                processId = 9;
                break;
            default:
                processId = -1;
        }
        switch (processId) {
            case 0:
            case 1:
                // Both price processes show the product view, store the new booking option and
                // filter, and copy the price text onto the shared ticket when an option is
                // present.
                productReadyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                priceInfo = AppState.getBookingOption();
                filter = priceInfo != null ? priceInfo.getFilter() : null;
                showProductData(processName, filter, priceInfo, errorText);
                if (priceInfo != null) {
                    AppContext.getTicket().setPriceText(priceInfo.getPriceText());
                }
                break;
            case 2:
            case 3:
                final String redirectUrl = AppState.getRedirectUrl();
                // A redirect URL on a purchase reply opens the 3-D Secure dialog. Its result goes
                // to sendPspData, and the break skips handleError until that confirmation reply
                // arrives.
                if (StringUtils.isNotEmpty(redirectUrl)) {
                    final ThreeDSecureDialog threeDSecureDialog = new ThreeDSecureDialog(redirectUrl, new ThreeDSecureCallback() {
                        @Override
                        public void onResult(final String pin, final LogpayStatus status) {
                            sendPspData(pin, status);
                        }
                    });
                    threeDSecureDialog.show(getFragmentManager(), "3ds");
                    break;
                }
                // without a 3-D Secure redirect the purchase result is handled like the others
            case 4:
            case 5:
            case 6:
                // handleError runs first, so it shows a dialog or navigates before analytics are
                // recorded. Tracking uses only the first purchased section and is skipped when
                // there are none.
                handleError(processName, error);
                final PurchaseInfo purchaseInfo = AppState.getPurchaseInfo();

                if (purchaseInfo != null && purchaseInfo.getSections() != null && !purchaseInfo.getSections().isEmpty()) {
                    trackAnalytics(purchaseInfo.getSections().iterator().next(), processName, errorText);
                }
                break;
            case 7:
                handlePaymentMethods(error);
                break;
            case 8:
            case 9:
                showDirectPaymentMethods();
                break;
            default:
                break;
        }
    }

    public final String getPaymentTitle(@Nullable final PaymentMethod pm) {
        // Returns an empty string for a null method, while getPaymentLabel returns null. The
        // PayPal express subtype is shown with the plain PayPal label instead of its resource
        // name.
        if (pm != null) {

            String label = getString(pm.getNameResId());
            if (pm.getSubtype().equals("DIRECT_PAYMENT_PAYPAL_EXPRESS"))
                label = getString(R.string.lbl_paypal);
            return String.format("%s: %s %s",
                    getString(R.string.title_payment),
                    label, pm.getDescription());
        } else {
            return "";
        }
    }

    @Override
    public void onPaymentMethodSelected(final PaymentMethod pm) {
        if (paymentView.getVisibility() == View.VISIBLE) {
            paymentView.hidePanel();
        }

        final BackNavigator nav = getSystemHost();
        if (nav != null) nav.clearActiveFragment();

        selectedPayment = pm;
        showPriceInfo(priceInfo);
        updateBuyButton(selectedPayment);
        if (selectedPayment.getSubtype().equals("DIRECT_PAYMENT_CREDIT_CARD"))
            startPurchase();
        else if (selectedPayment.getSubtype().equals("DIRECT_PAYMENT_PAYPAL_EXPRESS")) {
            startPayPal();
        }
    }

    public final void handlePaymentMethods(@Nullable final NetworkError error) {
        final PaymentMethods methods = AppState.getPaymentMethods();
        // With no error and no result nothing is shown and the selection stays as it was; an error
        // without a message counts as success, as in handleError.
        final boolean failed = error != null && StringUtils.isNotEmpty(error.getMessage());
        if (failed || methods == null) {
            if (failed) {
                ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                        .setContext(getActivity())
                        .setProcessName("web.FetchPaymentMethodsUnifiedProcess")
                        .setMessage(error.getMessage())
                        .setListener(new NoOpDialogListener() {
                            @Override
                            public void onAction() {
                                // Going back only happens for error code 10 and only when a back
                                // navigator exists.
                                final BackNavigator nav = getSystemHost();
                                if (nav != null && error.getCode() == 10)
                                    nav.onBackPressed();
                            }
                        }).build());
            }
        } else {
            // The panel shows the list as given. An empty list gives the no-method button state
            // and leaves selectedPayment as it was; otherwise the first method is selected.
            final ArrayList<PaymentMethod> pmList = methods.getPaymentMethods();
            paymentView.showPaymentMethods(pmList);
            if (pmList.isEmpty()) {
                productReadyView.setBuyButtonState(2);
            } else {
                selectedPayment = pmList.get(0);
                productReadyView.setBuyButtonState(1, getPaymentTitle(selectedPayment));
            }
        }
    }

    public final void showProductData(final String processName, final TicketFilter filter, final BookingOption priceInfo, final String errorText) {
        // An empty errorText means a reply without error. An unavailable product shows a dialog
        // and the view's error state. With a filter, the list replaces the product view. Otherwise
        // a filter selection from the reply is applied to the ticket and redrawn, then the price
        // and validity are shown.
        if (errorText.length() == 0) {
            if (priceInfo.isAvailable()) {
                if (filter != null) {
                    productReadyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    setupFilterList(listView, filter);
                } else {
                    if (priceInfo.getFilterSelection() != null) {
                        final FilterSelection ticket = priceInfo.getFilterSelection();
                        final Ticket localTicket = applyTicketFilter(ticket);
                        ticketText = productReadyView.showTicket(localTicket);
                    }
                    showPriceInfo(priceInfo);
                    productReadyView.showValidity(getValidFromText(priceInfo.getValidFrom()), priceInfo.getValidityText());
                }
            } else {
                ErrorDialog.showProductUnavailable(getActivity());
                productReadyView.showError();
            }
        } else {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setErrorMessage(errorText)
                    .setMessage(getString(R.string.msg_FehlerVerarb))
                    .build());
            productReadyView.showError();
        }
    }

    /**
     * Builds the header from the price label, price text, currency and the ticket-left text. With
     * price text 3,40 and currency EUR, the header is the label followed by " 3,40 EUR " and then
     * the ticket-left text, which may be empty. For WSW_ABO tickets a non-empty header from the
     * booking option is set as well.
     */
    public final void showPriceInfo(final BookingOption priceInfo) {
        if (priceInfo != null) {
            final StringBuilder priceLabelBuilder = new StringBuilder();
            priceLabelBuilder.append(getString(R.string.lbl_Preis));
            priceLabelBuilder.append(" ").append(priceInfo.getPriceText());
            priceLabelBuilder.append(" ").append(priceInfo.getCurrency());

            final String ticketLeftText = getTicketLeftText();
            priceLabelBuilder.append(" ").append(ticketLeftText);
            productReadyView.setHeaderText(0, priceLabelBuilder.toString());
            final Ticket ticket = AppContext.getTicket();
            if (ticket.getVariant().equals(Ticket.TicketVariant.WSW_ABO)) {
                final String header = priceInfo.getTicketHeader();
                if (StringUtils.isNotEmpty(header)) {
                    productReadyView.setTicketHeader(header);
                }
            }
        }
    }

    /**
     * A value of -1 leaves that ticket parameter alone. Any other value sets the bit at the index
     * AppSettings gives for the matching key. The AppContext ticket is changed, written back and
     * returned.
     */
    public final Ticket applyTicketFilter(final FilterSelection ticketFilter) {
        final Ticket ticket = AppContext.getTicket();
        if (ticketFilter.area != -1) {
            ticket.setParamBit(AppSettings.indexOfKey("area"), ticketFilter.area);
        }
        if (ticketFilter.time != -1) {
            ticket.setParamBit(AppSettings.indexOfKey("time"), ticketFilter.time);
        }
        if (ticketFilter.user != -1) {
            ticket.setParamBit(AppSettings.indexOfKey("user"), ticketFilter.user);
        }
        if (ticketFilter.quality != -1) {
            ticket.setParamBit(AppSettings.indexOfKey("qual"), ticketFilter.quality);
        }
        if (ticketFilter.comfort != -1) {
            ticket.setParamBit(AppSettings.indexOfKey("comf"), ticketFilter.comfort);
        }

        AppContext.setTicket(ticket);
        return ticket;
    }

    public final String getTicketLeftText() {
        // Expects priceInfo to be set and to have at least one tariff unit, and reads only the
        // first. The text appears only for an accepted session when the values under keys "21" and
        // "22" are both non-empty; they fill the resource string in that order.
        final HashMap<String, String> tarifEinheit = priceInfo.getTariffUnits().iterator().next();
        final String anzNutzer = tarifEinheit.get("21");
        final String anzNutzungen = tarifEinheit.get("22");
        if (session.isAccepted() && !StringUtils.isEmpty(anzNutzer) && !StringUtils.isEmpty(anzNutzungen)) return getString(R.string.lbl_multitrack_ticket_left, anzNutzer, anzNutzungen);
        else return "";
    }

    @NonNull
    public final String getValidFromText(final String dateTime) {
        final StringBuilder vfText = new StringBuilder();
        vfText.append(getText(R.string.msg_GueltigAb)).append(" ");
        // An empty dateTime means validity starts immediately. A time option whose valid-from
        // mode asks for date and time shows both, any other only the date.
        if (dateTime.length() != 0) {
            final Calendar cal = DateFormatter.parseCalendar(dateTime);
            final String text;
            if (session.isValidFromWithTime()) {
                text = DateFormatter.formatDateTime(cal);
            } else {
                text = DateFormatter.formatDate(cal);
            }
            vfText.append(text);
        } else {
            vfText.append(getText(R.string.msg_Sofort));
        }
        return vfText.toString();
    }

    public final void setupFilterList(final ListView listView, final TicketFilter ticketFilter) {
        // The items are rebuilt before the adapter is created, because the adapter binds to the
        // new filterItems list. Each call also sets the header to the filter's title and opens its
        // info dialog.
        buildFilterItems(ticketFilter);

        final SimpleAdapter adapter = new SimpleAdapter(getActivity(), filterItems,
                R.layout.menu_row, new String[]{"title", "icon"},
                new int[]{R.id.txt_title, R.id.img_user});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        updateHeader(ticketFilter.getTitle());
        CommonDialogs.createInfoDialog(getActivity(), ticketFilter.getInfoText());
    }

    public final void buildFilterItems(final TicketFilter ticketFilter) {
        // A fresh list replaces the old one. Only mask characters equal to '1' make a row, and
        // each row keeps its mask index as a string, so a mask "101" makes rows for indexes 0 and
        // 2, titled from the product config item of the filter type.
        filterItems = new ArrayList<>();

        for (int i = 0; i < ticketFilter.getMask().length(); i++) {
            if (ticketFilter.getMask().charAt(i) == '1') {
                final HashMap<String, Object> filterItem = new HashMap<>();
                filterItem.put("icon", R.drawable.ic_eintrag);
                filterItem.put("filterpos", String.valueOf(i));
                filterItem.put("title", ProductConfig.getInstance(getActivity()).getItem(ticketFilter.getType(), i).getTitle());
                filterItems.add(filterItem);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "ProduktReady";
    }

    @Override
    public void onAddPaymentClicked(final int position) {
        // Only position 0 acts. It is refused with a dialog when the fetched methods report that
        // required payment methods are present, and otherwise opens PaymentMethodFragment.
        if (position == 0) {

            final PaymentMethods methods = AppState.getPaymentMethods();
            if (methods != null && methods.hasRequiredPaymentMethods()) {
                ErrorDialog.showAddPaymentNotAllowed(getActivity());
            } else {
                navigateTo(new PaymentMethodFragment());
            }
        }
    }

    @Override
    public void onButtonClicked(final int action) {
        LogHelper.logDebug("ProduktReady", "onProduktReadyClick()");
        // The action number comes from the view's buttons. Case 1 toggles the favourite: a
        // successful store marks it and shows a toast, otherwise the entry is deleted by its found
        // id and the state reset. Case 9 treats day mode 0 as 3; modes 0 and 3 open the date
        // dialog with 6, any other mode with 5. A chosen date is stored and the price requested
        // again.
        switch (action) {
            case 0:
                startPurchase();
                break;
            case 1: {
                final Favorite entry = AppContext.getTicket().toDbEntry();
                final HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
                if (db.storeFavorit(entry)) {
                    productReadyView.setFavoritState(1);
                    Toast.makeText(getActivity(), getString(R.string.msg_TicketFavoritGespeichert), Toast.LENGTH_SHORT).show();
                    break;
                }
                productReadyView.setFavoritState(0);
                db.deleteFavoritById(db.findFavoritId(entry));
                break;
            }
            case 2:
                openPaymentPanel();
                break;
            case 3:
            case 6:
                startLogin();
                break;
            case 4:
                navigateTo(new PaymentMethodFragment());
                break;
            case 7:
                navigateTo(LogpayRegistrationFragment.newInstance(new RegistrationBundle.RegistrationBundleBuilder()
                        .setTargetClass(ProduktReadyFragment.class).build()));
                break;
            case 8:
                CommonDialogs.showWebViewDialog(getContext());
                break;
            case 9: {
                final long validFrom = AppContext.getTicket().getValidFromMillis();
                final int mode = AppContext.getTicket().getDayMode();
                final int dateMode = mode == 0 ? 3 : mode;
                DateDialog.show(getContext(), dateMode == 3 ? 6 : 5, validFrom, new DateCallback() {
                    @Override
                    public void onDateSelected(final Calendar calendar) {
                        AppContext.setValidFrom(calendar);
                        requestPriceInfo();
                    }
                });
                break;
            }
            case 10:
                // Dropping the coupon and reselecting the current method returns to a
                // single-method purchase.
                couponPayment = null;
                onPaymentMethodSelected(selectedPayment);
                break;
            default:
                break;
        }
    }



    public final void trackAnalytics(final PurchasedSection purchasedSec, final String processName, final String error) {
        // Sends the process name and error text together with parameters built from the purchased
        // section.
        AnalyticsTracker.track(processName, error, buildAnalyticsParams(purchasedSec));
    }

    @NonNull
    public final AnalyticsParams buildAnalyticsParams(final PurchasedSection pickAndBuySection) {
        // Uses the first half of the ticket's pair; when it is null, empty parameters are
        // returned. The price is parsed from the price text, or from the price string when the
        // text is empty. The view's selection, and the article name and kind from a given section,
        // are added as well.
        final AnalyticsParams.AnalyticsParamsBuilder pb = AppContext.getTicket().buildAnalyticsParams().first;
        if (pb == null) {
            return new AnalyticsParams.AnalyticsParamsBuilder().build();
        }

        if (priceInfo != null) {
            final String productName = priceInfo.getPriceText();
            pb.setPrice(PriceParser.parse(TextUtils.isEmpty(productName) ? priceInfo.getPriceString() : productName));
        }
        pb.setSelection(productReadyView.getSelection());
        if (pickAndBuySection != null) {
            final String articleName = pickAndBuySection.getArticleName();
            final String articleKind = pickAndBuySection.getArticleKind();
            pb.setArticleName(articleName).setArticleKind(articleKind);
        }
        return pb.build();
    }

    @Override
    public void onPaymentTypeSelected(@NonNull final PaymentMethodType type) {
        final PinCallback callback = new PinCallback() {
            @Override
            public void onPinEntered(final String pin) {
                handleLogpayAction(pin, type);
            }
        };
        if (session.isAccepted()) {
            final String pin = getStoredPin();
            if (StringUtils.isNotEmpty(pin)) {
                savedState.setPin(pin);
                handleLogpayAction(pin, type);
            } else {
                FingerprintDialogs.showFingerprintVerification(getActivity(), callback);
            }
        } else {
            handleLogpayAction("", type);
        }
    }

    public final void handleLogpayAction(final String pin, @NonNull final PaymentMethodType type) {
        // The PayPal express type goes to startPayPal, which does not use this PIN. Every other
        // type goes to DirectPaymentHandler with the PIN and the accepted flag.
        final String actionType = type.getType();
        if (actionType.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS"))
            startPayPal();
        else {
            new DirectPaymentHandler(pin, session.isAccepted()).handlePaymentType(getActivity(),
                    priceInfo, ticketText, actionType);
        }
    }

    public void fetchDirectPaymentProcess() {
        // Logged-in users fetch their own direct payment methods with their PIN. Others fetch
        // the organisation's methods with forced login set. Both replies end in
        // showDirectPaymentMethods.
        final String pin = this.session.isAccepted() ? DeviceInfo.getPin() : null;
        // The payload carries only the id from DeviceInfo.getKvpId inside an orgId element.
        final String orgPayload = "<orgId>" + DeviceInfo.getKvpId() + "</orgId>";
        final String fetchProcessName = this.session.isAccepted() ?
                "web.FetchUserDirectPaymentProcess" : "web.FetchOrgDirectPaymentProcess";
        // Encryption is turned off for this request. The PIN is null for guests.
        final Request.RequestBuilder builder = new Request.RequestBuilder().setConnection(this).
                setProcessName(fetchProcessName).setPayload(orgPayload)
                .setPin(pin).disableEncryption()
                .setIdlingListener(getIdlingHost());
        if(!this.session.isAccepted()) {
            builder.setForceLogin();
        }
        NetworkClient.send(builder.build());
    }

}
