/*
 * Shows the dialogs for switching fingerprint sign-in on or off and for unlocking the PIN with a
 * fingerprint. showActivateDialogForType builds the activation view. Its OK button runs through a
 * PIN check and then stores the fingerprint setting in AppSettings. It also calls
 * selectFingerprintAction, which sets or clears the shared "fingerprint_confirmation" flag; the
 * same flag suppresses later type-0 prompts. showFingerprintVerification reads the "default_key"
 * crypto data, opens FingerprintAuthDialog and relays the PIN it yields to the caller's callback.
 */
package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.callback.PinCallback;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.ActivateFingerprintView;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintAuthDialog;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintCryptoData;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintCryptoHelper;
import de.norlalin.htd.android.lib.security.fingerprint.FingerprintSupport;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.DeviceInfo;

/**
 * Utilities for creating fingerprint-related dialogs.
 */
public final class FingerprintDialogs {

    public static void applyFingerprintAction(final int type, final ActivateFingerprintView fpView) {
        // Same as selectFingerprintAction; both names lead to the same switch.
        selectFingerprintAction(type, fpView);
    }

    /**
     * Type 0 may set the confirmation flag, type 1 may clear it, and any other type leaves it
     * unchanged.
     */
    public static void selectFingerprintAction(final int type, final ActivateFingerprintView fpView) {
        switch (type) {
            case 0:
                storeFingerprintConfirmation(fpView.getConfirmationChoice());
                break;
            case 1:
                clearFingerprintConfirmation(fpView.isFingerprintChecked());
                break;
            default:
                break;
        }
    }

    public static void showActivateDialog(final FragmentActivity activity) {
        // The short overloads always use type 1, the variant that can clear the confirmation flag
        // and is never suppressed by it.
        showActivateDialogForType(activity, null, 1, null);
    }

    public static void showActivateDialog(final FragmentActivity activity, final String title,
                                          final NoOpDialogListener listener) {
        showActivateDialogForType(activity, title, 1, listener);
    }

    @SuppressLint("RestrictedApi")
    public static void showActivateDialogForType(final FragmentActivity activity, final String title,
                                                 final int type,
                                                 final NoOpDialogListener listener) {
        // Abort if hardware is not supported or fingerprint confirmation was already chosen.
        if (!FingerprintSupport.isAvailable(activity)
                || (type == 0 && AppSettings.isFlagSet("fingerprint_confirmation"))) {
            return;
        }

        // Preloads the view with the current stored choice, so the dialog shows the present state.
        final boolean isFingerprintEnabled = AppSettings.isFingerprintEnabled();

        final ActivateFingerprintView fingerprintView = new ActivateFingerprintView(activity);
        fingerprintView.setUserWantUseFingerprint(isFingerprintEnabled);
        fingerprintView.setFingerprintConfirmType(type);

        final int margin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.lbl_activate_fingerprint)
                .setView(fingerprintView, margin, margin, margin, 0)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        DialogUtils.setPositiveButtonListener(dialog, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // only proceed if the PIN check passes
                if (fingerprintView.checkPin(DeviceInfo.getPin())) {
                    final boolean isFingerprintEnabled = fingerprintView.isFingerprintChecked();

                    // The stored setting is written before the type-specific flag handling, and
                    // both happen before the dialog closes and the listener runs.
                    AppSettings.setFingerprintEnabled(isFingerprintEnabled);
                    applyFingerprintAction(type, fingerprintView);

                    // Dismissed explicitly, and only inside the passing branch; a failed PIN check
                    // leaves the dialog open.
                    dialog.dismiss();

                    if (listener != null) {
                        listener.onConfirm();
                    }

                    // The event name reflects the new setting, not the previous one.
                    AnalyticsTracker.trackEvent(
                            isFingerprintEnabled
                                    ? "biometry_on"
                                    : "biometry_off");
                }
            }
        });

        dialog.show();
    }

    public static void showFingerprintVerification(final FragmentActivity activity, final PinCallback callback) {
        // The mode and crypto object both come from the "default_key" data.
        final FingerprintCryptoData fingerprint = new FingerprintCryptoHelper()
                .getCryptoData("default_key");

        final FingerprintAuthDialog authDialog = new FingerprintAuthDialog();
        authDialog.setMode(fingerprint.getMode());
        authDialog.setCryptoObject(fingerprint.getCryptoObject());
        authDialog.setPinCallback(new PinCallback() {
            @Override
            public void onPinEntered(String pin) {
                // The auth dialog delivers the typed PIN (encrypt mode) or the one the fingerprint
                // unlocked (decrypt mode).
                callback.onPinEntered(pin);
            }
        });

        // The fragment manager shows the dialog under the class name as its tag.
        authDialog.show(activity.getSupportFragmentManager(), FingerprintAuthDialog.class.getName());
    }

    public static void storeFingerprintConfirmation(final Boolean useFingerprint) {
        // A null choice counts as no, so the flag is only ever set here, never cleared.
        if (useFingerprint != null && useFingerprint) {
            AppSettings.markFlagSet("fingerprint_confirmation");
        }
    }

    public static void clearFingerprintConfirmation(final boolean fingerprintChecked) {
        // Clears the flag only when the fingerprint box is unchecked; a checked box leaves it as
        // it was.
        if (!fingerprintChecked) {
            AppSettings.clearFlag("fingerprint_confirmation");
        }
    }
}
