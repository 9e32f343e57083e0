/*
 * Asks for a mobile number and sends it, with the device's kvp id, in a registration-mode
 * PaymentTask. The task reports back through TaskCallback. Success, a retry and an error each act
 * on the current field text, and the first two forward it to the PaymentCallback. setListener
 * needs to be called before a result arrives, because success and retry call the listener without
 * a null check.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.task.PaymentTask;
import de.norlalin.htd.android.lib.task.TaskCallback;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.payment.logpay.PaymentCallback;

/**
 * Asks for a mobile number and checks it with a PaymentTask. Results go to the PaymentCallback.
 */
public class CheckMobileNumberFragment extends BaseFragment2 implements TaskCallback {

    /**
     * Receives the verified number or a login request. The fragment never sets it itself.
     */
    private PaymentCallback listener;
    private EditText phoneNumberField;
    private TextView phoneError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_check_mobilenumber, container, false);

        phoneError = v.findViewById(R.id.number_error);

        phoneNumberField = v.findViewById(R.id.htd_frag_request_pin_telefonnummer);
        phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's next action submits just like the button, and returning true
                // consumes it.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        View submitButton = v.findViewById(R.id.htd_frag_request_pin_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });

        phoneError.setVisibility(View.GONE);

        return v;
    }

    @Override
    public String getScreenName() {
        return "CheckMobileNumber";
    }

    /**
     * Starts the check of the entered mobile number
     */
    private void submit() {
        if (validatePhone()) {
            // Sends the raw, untrimmed text, and a new progress dialog is created on each submit.
            // Mode 10 with only the number asks whether it belongs to a registered customer.
            RegistrationData regData = new RegistrationData();
            regData.mode = LogpayRegistrationFragment.MODE_REGISTER;
            regData.mobile = phoneNumberField.getText().toString();
            regData.kvp = DeviceInfo.getKvpId();
            PaymentTask task = new PaymentTask(getActivity(), this, regData, DialogHelper.showProgressDialog(getContext()));
            task.execute();
        }
    }

    /**
     * Validates the phone number field content
     *
     * @return TRUE if the required field is not empty
     */
    private boolean validatePhone() {
        phoneError.setVisibility(View.GONE);
        // Only an empty field fails, so text with spaces only still passes.
        if (phoneNumberField.getText().length() == 0) {
            phoneError.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    public void setListener(PaymentCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String message) {
        // The number is read again from the field when the result arrives, so edits made while the
        // task ran are what gets passed on.
        listener.onNumberVerified(phoneNumberField.getText().toString());
    }

    @Override
    public void onError(String error) {
        // The error dialog has no listener, so the user stays on this screen and can submit again.
        ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                .setContext(getActivity())
                .setProcessName("web.RegisterProzess")
                .setMessage(error)
                .build());

    }

    @Override
    public void onRetry() {
        // A retry forwards the current number as a login request instead of repeating the check.
        listener.onLoginRequired(phoneNumberField.getText().toString());
    }
}
