/*
 * Asks for the PIN in a dialog fragment whose setters must be called before it is shown, since
 * onCreateDialog reads mode and cryptoObject to choose views, texts and buttons. In encrypt mode
 * the OK button runs onPinTyped, which either hands over the typed PIN or starts fingerprint
 * listening; in decrypt mode onResume starts listening at once. A recognised finger reaches
 * onFingerRecognised, which reads or stores the PIN through FingerprintCryptoHelper and calls
 * deliver. The cancellationSignal field marks a running authentication and is shared by
 * startListening, stopListening and the callbacks.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.PinCallback;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintCryptoHelper;
import de.norlalin.htd.android.lib.util.LogHelper;

/**
 * Gets the PIN with the fingerprint. Encrypt mode: the user types the PIN; with a crypto object
 * the finger then unlocks the key and the PIN is stored encrypted. Decrypt mode: the finger
 * unlocks the stored PIN. Either way the PIN goes to the PinCallback and the dialog closes.
 */
public class FingerprintAuthDialog extends DialogFragment {
    private static final String TAG = "FingerprintAuthDialog";

    /**
     * Defaults to encrypt mode; any value other than Cipher.DECRYPT_MODE is handled the same way.
     */
    public int mode = Cipher.ENCRYPT_MODE;
    public FingerprintManager.CryptoObject cryptoObject;
    public PinCallback pinCallback;
    public CancellationSignal cancellationSignal;
    public TextView statusView;
    public EditText pinInput;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setPinCallback(PinCallback pinCallback) {
        this.pinCallback = pinCallback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final View view = LayoutInflater.from(requireContext()).inflate(R.layout.view_fingerprint_auth, null);
        statusView = view.findViewById(R.id.fingerprint_status);
        pinInput = view.findViewById(R.id.fingerprint_auth_pin);

        // Decrypt mode hides the PIN field and has no OK button, because the finger alone supplies
        // the PIN.
        final boolean decrypt = mode == Cipher.DECRYPT_MODE;
        pinInput.setVisibility(decrypt ? View.GONE : View.VISIBLE);
        statusView.setText(decrypt ? R.string.msg_fingerprint_touch
                : cryptoObject != null ? R.string.msg_fingerprint_enter_pin_touch : R.string.msg_enter_pin);

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(decrypt || cryptoObject != null ? R.string.title_fingerprint : R.string.enter_pin_dialog_title)
                .setNegativeButton(android.R.string.cancel, null);
        DialogUtils.setContentView(builder, view);
        if (!decrypt) {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        final AlertDialog dialog = builder.create();
        // The listener is replaced after create(), so pressing OK runs onPinTyped without closing
        // the dialog; it stays open on an empty PIN or while a finger is awaited.
        if (!decrypt) {
            DialogUtils.setPositiveButtonListener(dialog, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPinTyped();
                }
            });
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only decrypt mode listens on resume; in encrypt mode listening starts again only when OK
        // is pressed.
        if (mode == Cipher.DECRYPT_MODE) {
            startListening();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs in both modes, so pausing the fragment always ends a running authentication.
        stopListening();
    }

    public void onPinTyped() {
        final String pin = pinInput.getText().toString();
        if (pin.isEmpty()) {
            pinInput.setError(getString(R.string.err_pin_too_short));
        } else if (cryptoObject == null) {
            deliver(pin);
        } else {
            statusView.setText(R.string.msg_fingerprint_touch);
            startListening();
        }
    }

    public void startListening() {
        final Context context = getContext();
        final FingerprintManager manager = context == null || cryptoObject == null ? null
                : (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Returns without listening when there is no context or crypto object, or when a signal
        // already exists, so pressing OK twice does not start a second authentication.
        if (manager == null || cancellationSignal != null) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // Success and error end the authentication, so the signal is cleared to let
                // startListening run again; a failed finger keeps it and the sensor keeps
                // listening.
                cancellationSignal = null;
                onFingerRecognised(result.getCryptoObject().getCipher());
            }

            @Override
            public void onAuthenticationFailed() {
                statusView.setText(R.string.msg_fingerprint_not_recognised);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                cancellationSignal = null;
                statusView.setText(errString);
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void onFingerRecognised(final Cipher cipher) {
        try {
            if (mode == Cipher.DECRYPT_MODE) {
                deliver(FingerprintCryptoHelper.readPin(cipher));
            } else {
                final String pin = pinInput.getText().toString();
                FingerprintCryptoHelper.storePin(cipher, pin);
                deliver(pin);
            }
        } catch (GeneralSecurityException e) {
            LogHelper.logErrorException(TAG, "PIN could not be read", e);
            FingerprintCryptoHelper.clearPin();
            statusView.setText(R.string.err_fingerprint_pin);
        }
    }

    public void deliver(final String pin) {
        // Dismisses first, then hands the PIN on; with no callback set, the PIN goes nowhere.
        dismiss();
        if (pinCallback != null) {
            pinCallback.onPinEntered(pin);
        }
    }
}
