/*
 * Runs the PayPal flow once the client-token request finishes, acting as that request's
 * NetworkCallback. On success it builds a BraintreeFragment from the token in AppState and shows
 * one progress dialog. It registers five listeners that all share that dialog, then starts a
 * one-time payment or a billing agreement depending on type. The nonce finally reaches callback
 * through NonceCreatedListener. The progressDialog field covers only the network request and is
 * separate from the Braintree dialog.
 */
package de.norlalin.htd.android.payment.paypal;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.PayPalRequest;

import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.util.AppState;

public final class PayPalCheckout implements NetworkCallback {
    public final Activity activity;
    public final PayPalHelper.NonceCallback callback;
    public final String type;
    public final PayPalRequest request;
    public Dialog progressDialog;

    public PayPalCheckout(Activity activity, PayPalHelper.NonceCallback callback, String type, PayPalRequest request) {
        this.activity = activity;
        this.callback = callback;
        this.type = type;
        this.request = request;
    }


    @Override
    public void onProcessFinished(String value) {
        // The outcome is read from AppState, not from value. Value is only used as the process
        // name shown in the error dialog.
        String error = AppState.getErrorMessage();

        if (TextUtils.isEmpty(error)) {
            String clientToken = AppState.getClientToken();
            try {
                // Throws InvalidArgumentException when Braintree rejects the token. That exception
                // is only printed, so no dialog appears and no flow starts.
                BraintreeFragment paypalFragment = BraintreeFragment.newInstance(activity, clientToken);
                final Dialog dialog = DialogHelper.showProgressDialog(activity);
                paypalFragment.addListener(new NonceCreatedListener(this, dialog));
                paypalFragment.addListener(new ConfigurationFetchedListener(this, dialog));
                paypalFragment.addListener(new ErrorListener(this, dialog));
                paypalFragment.addListener(new CancelListener(this, dialog));
                paypalFragment.addListener(new PaymentResultListener(this, dialog));
                // CHECKOUT and NOT_VAULTED both request a one-time payment, and VAULTED requests a
                // billing agreement. Any other type starts neither.
                if (type.equals("CHECKOUT") || type.equals("NOT_VAULTED"))
                    PayPal.requestOneTimePayment(paypalFragment, request);
                else if (type.equals("VAULTED"))
                    PayPal.requestBillingAgreement(paypalFragment, request);
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
            }

        } else {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder().setContext(activity).setProcessName(value).setMessage(error).build());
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
        // Each call shows a new dialog and overwrites the field, so hideProgress closes only the
        // latest one.
        this.progressDialog = DialogHelper.showProgressDialog(activity);
    }

    /**
     * Cancels only a dialog that is still showing. This lets several listeners call it with the
     * same dialog, with no effect after the first call.
     */
    public final void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

}
