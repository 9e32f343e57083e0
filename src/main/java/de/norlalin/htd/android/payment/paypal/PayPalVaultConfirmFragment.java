/*
 * Lets the user add PayPal as a payment method, with a switch choosing between a vaulted and a
 * non-vaulted variant. The click handler first refuses when AppState already lists enough methods
 * of the chosen tag. The vaulted path runs a Braintree billing agreement and sends the resulting
 * nonce and account description. The other path sends the request at once with empty fields. Both
 * paths end in one add-payment-method request whose answer returns here through onProcessFinished.
 */
package de.norlalin.htd.android.payment.paypal;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.payment.PaymentMethods;

public class PayPalVaultConfirmFragment extends BaseFragment2 implements NetworkCallback {

    private SwitchCompat vaultSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_paypal_vault_confirm, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vaultSwitch = view.findViewById(R.id.switch_vault);

        Button add = view.findViewById(R.id.btn_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A checked switch selects tag PAYPAL, mode 2 and a billing agreement. Unchecked
                // selects PAYPALPEXPRESS and mode 1, with no PayPal screen at all.
                boolean autoload = vaultSwitch.isChecked();

                PaymentMethods pm = AppState.getPaymentMethods();
                String tag = autoload ? "PAYPAL" : "PAYPALPEXPRESS";
                // When AppState holds no payment methods, the check is skipped and adding
                // proceeds.
                if (pm != null && pm.hasEnoughOfType(tag)) {
                    CommonDialogs.showMessageDialog(getContext(), getString(R.string.msg_paypal_you_already_have_pm), null);
                } else {
                    if (autoload) {
                        try {
                            // The request carries no amount or options. The VAULTED type makes
                            // PayPalCheckout use it for a billing agreement.
                            PayPalRequest request = new PayPalRequest();

                            PayPalHelper.NonceCallback noncecb = new PayPalHelper.NonceCallback() {
                                @Override
                                public void onNonce(PayPalAccountNonce nonce) {
                                    // The nonce description is sent as paypal_email, and mode 2
                                    // marks the vaulted variant. All values are inserted into the
                                    // XML as they are, without escaping.
                                    submitPayment(PayPalVaultConfirmFragment.this, String.format("<mode>%1$s</mode><nonce>%2$s</nonce><paypal_email>%3$s</paypal_email><selectedOrgId>%4$s</selectedOrgId>",
                                            2, nonce.getNonce(), nonce.getDescription(), DeviceInfo.getKvpId()));
                                    // Tracked as soon as the request is sent, before the server
                                    // has answered.
                                    AnalyticsTracker.trackPaymentMethodAdded(tag);
                                }
                            };
                            PayPalHelper.startPayment(getActivity(), request, noncecb, "VAULTED");

                        } catch (NoClassDefFoundError err) {
                            // Reached when the PayPal library classes cannot be loaded at runtime.
                            // The user then sees a PayPal-unavailable dialog instead of a crash.
                            ErrorDialog.showPayPalUnavailable(getContext());
                        }

                    } else {
                        // Mode 1 with an empty nonce and an empty paypal_email, followed by the
                        // selectedOrgId element.
                        PayPalVaultConfirmFragment.submitPayment(PayPalVaultConfirmFragment.this, String.format("<mode>%1$s</mode><nonce>%2$s</nonce><paypal_email>%3$s</paypal_email><selectedOrgId>%4$s</selectedOrgId>",
                                1, "", "", DeviceInfo.getKvpId()));
                        AnalyticsTracker.trackPaymentMethodAdded(tag);
                    }
                }

            }
        });
    }

    /**
     * Forwards to the instance method; the anonymous listeners call it with the enclosing
     * fragment.
     */
    private static void submitPayment(PayPalVaultConfirmFragment fragment, String payload) {
        fragment.sendAddPaymentMethod(payload);
    }

    private void sendAddPaymentMethod(String payload) {
        // This fragment is the request's NetworkCallback, so the answer arrives in
        // onProcessFinished.
        NetworkClient.send(new Request.RequestBuilder().setConnection(this).setProcessName("web.AddPaymentMethodUnifiedProcess").setPayload(payload).setPin(DeviceInfo.getPin()).setIdlingListener(this.getIdlingHost()).build());
    }

    @Override
    public void onProcessFinished(String processName) {
        String error = AppState.getErrorMessage();
        // Success leaves the screen through the activity's back handling. A failure keeps the
        // screen open behind an error dialog.
        if (TextUtils.isEmpty(error)) {
            getActivity().onBackPressed();
        } else {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setProcessName(processName).setMessage(error).build());
        }
    }

    @Override
    public String getScreenName() {
        return "PayPalVaultConfirm";
    }
}
