/*
 * Shows error alerts built from an ErrorDialogModel and logs each one before any check, so an
 * error is recorded even when no dialog can appear. The overloads with a resource turn a string
 * resource into the message, and the short helpers pass no listener, so they only inform the user.
 * The listener is attached to dismissal instead of the button.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.util.LogHelper;

/**
 * Error dialogs with one OK button. However the dialog is closed, the model's listener gets
 * onAction afterwards.
 */
public final class ErrorDialog {

    private static final String TAG = "ErrorDialog";

    /**
     * Shows nothing without a context (e.g. a fragment that is no longer attached).
     */
    public static AlertDialog show(final ErrorDialogModel model) {
        final Context context = model.getContext();
        // The log line reads "processName (errorCode): displayText" and is written before the
        // null-context check.
        LogHelper.logError(TAG, model.getProcessName() + " (" + model.getErrorCode() + "): " + model.getDisplayText());
        if (context == null) {
            return null;
        }

        // A null or empty model title falls back to the general error title.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(TextUtils.isEmpty(model.getTitle()) ? context.getString(R.string.title_error) : model.getTitle())
                .setMessage(model.getDisplayText())
                .setPositiveButton(android.R.string.ok, null)
                .create();

        final NoOpDialogListener listener = model.getListener();
        // With no listener, no dismiss listener is set and closing has no further effect.
        if (listener != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    listener.onAction();
                }
            });
        }
        dialog.show();
        return dialog;
    }

    public static AlertDialog show(final Context context, @StringRes final int messageRes,
                                   final NoOpDialogListener listener) {
        // With a null context, the message becomes null and the call returns null after logging.
        return show(new ErrorDialogModel.ErrorDialogBuilder()
                .setContext(context)
                .setMessage(context == null ? null : context.getString(messageRes))
                .setListener(listener)
                .build());
    }

    /**
     * These helpers differ only in the string resource and pass no listener. They return nothing,
     * so the caller cannot dismiss the dialog.
     */
    public static void showGeneralError(final Context context) {
        show(context, R.string.err_general, null);
    }

    public static void showPayPalUnavailable(final Context context) {
        show(context, R.string.err_paypal_unavailable, null);
    }

    public static void showAddPaymentNotAllowed(final Context context) {
        show(context, R.string.err_add_payment_not_allowed, null);
    }

    public static void showError4002(final Context context) {
        show(context, R.string.err_4002, null);
    }

    public static void showInvalidConfig(final Context context) {
        show(context, R.string.err_invalid_config, null);
    }

    /**
     * No position could be found.
     */
    public static void showLocationError(final Context context) {
        show(context, R.string.err_no_location, null);
    }

    /**
     * The device's location settings do not allow a position fix.
     */
    public static void showLocationSettingsError(final Context context) {
        show(context, R.string.err_location_settings, null);
    }

    /**
     * Like the other helpers, this one shows nothing when the context is null.
     */
    public static void showNoConnection(final Context context) {
        show(context, R.string.err_no_connection, null);
    }

    public static void showPriceMissing(final Context context) {
        show(context, R.string.err_price_missing, null);
    }

    public static void showProductUnavailable(final Context context) {
        show(context, R.string.err_product_unavailable, null);
    }
}
