/*
 * Starts each Braintree-based action from a fresh client token. requestClientToken sends the token
 * process to the backend with the orgId from DeviceInfo.getKvpId() and the device PIN. The two
 * public entry points differ only in the NetworkCallback that handles the answer. startPayment
 * hands off to PayPalCheckout. collectDeviceData builds its own BraintreeFragment and passes the
 * device data string to DeviceDataCallback.
 */
package de.norlalin.htd.android.payment.paypal;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;

public class PayPalHelper {

    /**
     * Callers must run on API level 16 or higher. The method only requests the token;
     * PayPalCheckout continues when the answer arrives.
     */
    @RequiresApi(16)
    public static void startPayment(Activity activity, PayPalRequest paymentRequest, NonceCallback nonceCallback, String type) {
        requestClientToken(activity, new PayPalCheckout(activity, nonceCallback, type, paymentRequest));
    }

    public static void collectDeviceData(Activity activity, DeviceDataCallback callback) {
        requestClientToken(activity, new NetworkCallback() {
            // Holds the latest dialog from onProgress so that hideProgress can dismiss it.
            Dialog progressDialog;

            @Override
            public void onProcessFinished(String value) {
                String error = AppState.getErrorMessage();

                // With an error message in AppState nothing further happens: no dialog is shown
                // and DeviceDataCallback is never called.
                if (TextUtils.isEmpty(error)) {
                    String clientToken = AppState.getClientToken();
                    try {
                        BraintreeFragment paypalFragment = BraintreeFragment.newInstance(activity, clientToken);
                        DataCollector.collectDeviceData(paypalFragment, new BraintreeResponseListener<String>() {
                            @Override
                            public void onResponse(String deviceData) {
                                callback.onDeviceData(deviceData);
                            }
                        });
                    } catch (InvalidArgumentException e) {
                        // A token that Braintree rejects is only printed, and the callback is then
                        // never called.
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void hideProgress() {
                if (this.progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onProgress(String element) {
                this.progressDialog = DialogHelper.showProgressDialog(activity);
            }
        });
    }

    public static void requestClientToken(Activity activity, NetworkCallback callback) {
        IdlingContext idlingContext = null;
        // The activity serves as idling listener only when it implements IdlingContext; otherwise
        // null is passed.
        if(activity instanceof IdlingContext) {
            idlingContext = (IdlingContext) activity;
        }
        // For example, with getKvpId() returning 42 the payload is <orgId>42</orgId>. The value is
        // inserted without escaping.
        String payload = "<orgId>" + DeviceInfo.getKvpId() + "</orgId>";
        NetworkClient.send(new Request.RequestBuilder().setConnection(callback).setProcessName("paypal.GenerateClientTokenProcess").setPayload(payload).setPin(DeviceInfo.getPin()).setIdlingListener(idlingContext).build());
    }

    /**
     * Receives the device data string produced by Braintree's DataCollector.
     */
    public interface DeviceDataCallback {
        void onDeviceData(String deviceData);
    }

    /**
     * Receives the PayPal account nonce once Braintree has created it.
     */
    public interface NonceCallback {
        void onNonce(PayPalAccountNonce nonce);
    }

}
