/*
 * Lists the payment types the user may still add and runs the chain of network requests that
 * follows a choice. A click records a payment type, asks LogpayStatusChecker for the registration
 * state, and then sends a user-completeness check. The fragment is the NetworkCallback for its
 * requests, so their results arrive in onProcessFinished, which sends the add or checkout request,
 * opens ChangeUserDataFragment, or opens the payment fragment built by FragmentFactory. The fields
 * paymentType, isRegistered and pin are written during view creation or the click path and read
 * later in onProcessFinished, so the callbacks depend on that order. The ID_TO_SEND preference
 * links separate visits: a checkout stores it, the next view creation sends a cancel request with
 * it, and the cancel result removes it.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.PaymentMethods;
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker;
import de.norlalin.htd.android.payment.logpay.StateCallback;
import de.norlalin.htd.android.payment.paypal.PayPalVaultConfirmFragment;

import java.util.ArrayList;

/**
 * Passes itself as the connection of each request it builds, so every process result, success or
 * error, is handled by onProcessFinished below.
 */
public class PaymentMethodFragment extends BaseFragment2 implements NetworkCallback {

    /**
     * The payment type to add. Set on item click before
     * {@linkplain #onProcessFinished(String)} is invoked.
     */
    private String paymentType;
    /**
     * Starts as false and is overwritten on each click once the registration callback runs;
     * onProcessFinished reads it only for the completeness result that follows that callback.
     */
    private boolean isRegistered = false;
    /**
     * Null until onCreateView runs; later passed to the add or checkout request and to every
     * ChangeUserDataFragment created here.
     */
    private String pin;

    /**
     * Sends the cancel request for an id stored by an earlier checkout; onProcessFinished removes
     * ID_TO_SEND when logpay.CancelCustomerProcess finishes, whether or not it reports an error.
     */
    private void submitSavedId(String savedId) {
        NetworkClient.send(RequestFactory
                .cancelCustomerRequest(this, getIdlingHost(), savedId)
                .build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_choose_payment, container, false);

        ListView paymentList = view.findViewById(R.id.payment_list);
        // Captured once per view creation and used for all later requests from onProcessFinished.
        // The completeness check reads the organisation id again at click time.
        pin = DeviceInfo.getPin();

        // The options are built once for each view creation, so they reflect the PaymentMethods
        // held in AppState at that moment.
        ArrayList<String> options = new ArrayList<>();
        populateOptions(options);
        PaymentOptionAdapter optionsAdapter = new PaymentOptionAdapter(options);

        paymentList.setAdapter(optionsAdapter);

        paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label text is the only link to a payment type, so these comparisons must use
                // the same string resources that populateOptions adds.
                String clickedItem = (String) parent.getItemAtPosition(position);
                if (clickedItem.equals(getString(R.string.lbl_bez_lev))) {
                    paymentType = "POSTDD";
                } else if (clickedItem.equals(getString(R.string.lbl_bez_prepaid))) {
                    paymentType = "PREPAY";
                } else if (clickedItem.equals(getString(R.string.lbl_paypal))) {
                    paymentType = "PAYPAL";
                    // PayPal skips the registration and completeness checks and issues no request
                    // from this screen; onProcessFinished is never reached for it.
                    navigateTo(new PayPalVaultConfirmFragment(), true);
                    return;
                } else {
                    // Any label not matched above becomes POSTCC; with the labels populateOptions
                    // adds, that is the lbl_bez_kk entry.
                    paymentType = "POSTCC";
                }
                // Check the registration state, then whether the user has completed all data
                LogpayStatusChecker.getInstance()
                        .checkLogpayRegistration(getContext(), new StateCallback<AppState.RegistrationState>() {
                            @Override
                            public void onStateChanged(AppState.RegistrationState state) {
                                // Kept for onProcessFinished, which uses it to choose between the
                                // add-method and the checkout process.
                                isRegistered = (state == AppState.RegistrationState.REGISTERED);
                                // Reads DeviceInfo.getPin() afresh for this request, while the add
                                // or checkout request later uses the pin field set in
                                // onCreateView.
                                NetworkClient.send(new Request.RequestBuilder()
                                        .setConnection(PaymentMethodFragment.this)
                                        .setProcessName("web.CheckUserCompletedProcess")
                                        .setIdlingListener(getIdlingHost())
                                        .setPin(DeviceInfo.getPin())
                                        .build());
                            }

                            @Override
                            public void onError() {
                                // A failed registration lookup stops the chain here: no
                                // completeness check is sent, and paymentType keeps the value set
                                // by this click.
                                ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                                        .setContext(getActivity())
                                        .setProcessName("web.CheckCustomerRegisteredProcess")
                                        .setErrorMessage(AppState.getErrorMessage())
                                        .setMessage(getString(R.string.err_general))
                                        .build());
                            }
                        });
            }
        });

        // If ID_TO_SEND is present, we need to submit a cancel payment method call.
        SharedPreferences preferences = AppSettings.getPrefs();
        // An id that is stored but empty sends no cancel request and stays in the preferences.
        if (preferences.contains("ID_TO_SEND")) {
            String savedId = preferences.getString("ID_TO_SEND", "");
            if (StringUtils.isNotEmpty(savedId)) {
                submitSavedId(savedId);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.item_payment_methods));
    }

    @Override
    public String getScreenName() {
        return "AddPaymentFragment";
    }

    private void populateOptions(ArrayList<String> options) {

        // When AppState holds no PaymentMethods, every type is offered; otherwise a type is listed
        // only while hasEnoughOfType returns false for it.
        PaymentMethods methods = AppState.getPaymentMethods();

        if (null != methods) {
            if (!methods.hasEnoughOfType("POSTDD")) {
                options.add(getString(R.string.lbl_bez_lev));
            }
            if (!methods.hasEnoughOfType("POSTCC")) {
                options.add(getString(R.string.lbl_bez_kk));
            }
            if (!methods.hasEnoughOfType("PREPAY")) {
                options.add(getString(R.string.lbl_bez_prepaid));
            }

            // One PayPal entry appears if either PayPal type still has room; for example, PAYPAL
            // full but PAYPALPEXPRESS not still shows it, and only both full hide it. The feature
            // flag gates PayPal in both branches.
            if (AppState.getFeatureConfig().isPayPalEnabled()) {
                if (!methods.hasEnoughOfType("PAYPALPEXPRESS") ||
                        !methods.hasEnoughOfType("PAYPAL")) {
                    options.add(getString(R.string.lbl_paypal));
                }
            }

        } else {
            // All payment types are valid
            options.add(getString(R.string.lbl_bez_lev));
            options.add(getString(R.string.lbl_bez_kk));
            options.add(getString(R.string.lbl_bez_prepaid));
            if (AppState.getFeatureConfig().isPayPalEnabled()) {
                options.add(getString(R.string.lbl_paypal));
            }
        }
    }

    @Override
    public void onProcessFinished(String processName) {

        // Any non-empty error message ends handling here for every process; only a failed cancel
        // still clears ID_TO_SEND, so onCreateView does not send the same cancel again.
        String errorMessage = AppState.getErrorMessage();
        //in case there is a error message, we have to display our error dialog and finish the process
        if (!TextUtils.isEmpty(errorMessage)) {
            if (processName.equals("logpay.CancelCustomerProcess")) {
                SharedPreferences settings = AppSettings.getPrefs();
                settings.edit()
                        .remove("ID_TO_SEND")
                        .apply();
            }

            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setMessage(errorMessage)
                    .build());
            return;
        }

        if (processName.equals("web.CheckUserCompletedProcess")) {
            // Check that all user data and payment methods are added
            if (AppState.getPaymentDataStatus() == AppState.ProcessStatus.OK && AppState.getUserDataStatus() == AppState.ProcessStatus.OK) {
                // For a registered user choosing PREPAY the payload is
                // <logpayPaymentMethod>PREPAY</logpayPaymentMethod> sent as
                // web.AddPaymentMethodUnifiedProcess; for an unregistered user the deviceId
                // element is appended and the process becomes
                // logpay.CheckoutCustomerMethodProcess.
                String payload = "<logpayPaymentMethod>" + paymentType + "</logpayPaymentMethod>";
                String method = "web.AddPaymentMethodUnifiedProcess";
                if (!isRegistered) {
                    payload += "<deviceId>" + AppInfo.getInstance(getContext()).getDeviceId() + "</deviceId>";
                    method = "logpay.CheckoutCustomerMethodProcess";
                }
                // The result of either process returns to this method and is handled by the branch
                // below that matches both names.
                NetworkClient.send(new Request.RequestBuilder()
                        .setConnection(this)
                        .setProcessName(method)
                        .setPayload(payload)
                        .setPin(pin)
                        .setIdlingListener(getIdlingHost())
                        .build());
            } else if (AppState.getUserDataStatus() == AppState.ProcessStatus.NOT_COMPLETED && AppState.getPaymentDataStatus() == AppState.ProcessStatus.OK) {
                // Code 1 (personal data) when only user data is incomplete, 2 (address) when only
                // payment data is, 3 when both are. Any other status combination leaves the screen
                // unchanged.
                navigateTo(ChangeUserDataFragment.newInstance(1, pin));
            } else if (AppState.getPaymentDataStatus() == AppState.ProcessStatus.NOT_COMPLETED && AppState.getUserDataStatus() == AppState.ProcessStatus.OK) {
                // Reached only when payment data is incomplete and user data is OK.
                navigateTo(ChangeUserDataFragment.newInstance(2, pin));
            } else if (AppState.getPaymentDataStatus() == AppState.ProcessStatus.NOT_COMPLETED && AppState.getUserDataStatus() == AppState.ProcessStatus.NOT_COMPLETED) {
                navigateTo(ChangeUserDataFragment.newInstance(3, pin));
            }
        } else if (processName.equals("web.AddPaymentMethodUnifiedProcess")
                || processName.equals("logpay.CheckoutCustomerMethodProcess")) {
            // Process finished, proceed to specific fragment
            if (processName.equals("logpay.CheckoutCustomerMethodProcess")) {
                // Only the checkout path for an unregistered user stores the id; the next
                // onCreateView turns it into a cancel request unless a cancel result has removed
                // it first.
                SharedPreferences settings = AppSettings.getPrefs();
                settings.edit()
                        .putString("ID_TO_SEND", AppState.getIdToSend())
                        .apply();
            }
            // paymentType must still hold the value from the click that started this chain, since
            // the payment fragment is created from it together with the process result.
            navigateTo(FragmentFactory.createPaymentFragment(AppState.getProcessResult(), paymentType));
        } else if (processName.equals("logpay.CancelCustomerProcess")) {
            // Clear ID_TO_SEND from settings
            SharedPreferences settings = AppSettings.getPrefs();
            settings.edit()
                    .remove("ID_TO_SEND")
                    .apply();
        }
    }

    /**
     * Keeps the list it is given; getItem returns the label string that the click listener
     * compares against the string resources.
     */
    private class PaymentOptionAdapter extends BaseAdapter {
        private ArrayList<String> items;

        PaymentOptionAdapter(ArrayList<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener uses the position to find the item and
            // ignores the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated on each call, and convertView is replaced by the new row before
            // use.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_payment_option, null);
            AppCompatImageView logo = convertView.findViewById(R.id.image_powered);
            TextView title = convertView.findViewById(R.id.txt_title);
            String item = getItem(position);
            title.setText(item);
            // A row whose label equals the PayPal string shows the PayPal logo; every other option
            // shows the same default logo.
            logo.setImageResource(item.equals(getString(R.string.lbl_paypal))
                    ? R.drawable.ic_paypal_logo
                    : R.drawable.ic_logpay_logo
            );
            return convertView;
        }
    }
}
