/*
 * Static helpers for the coupon and payment screens: an error through ErrorDialog, an information
 * alert, the summary of a bought coupon, and the chooser for an additional payment method. The
 * info and coupon dialogs return null and the chooser does nothing when given a null context or
 * activity, so callers from a screen that is gone must handle the missing dialog.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.dialog.model.purchasecoupon.PurchaseCouponData;
import de.norlalin.htd.android.lib.pauswahl.PaymentMethodProvider;
import de.norlalin.htd.android.lib.ui.view.paymentview.AddPaymentClickListener;

/**
 * Dialogs of the coupon and payment screens.
 */
public final class DialogUtil {

    /**
     * With a null context, ErrorDialog only logs the message and shows nothing.
     */
    public static void showErrorDialog(final Context context, final String message) {
        ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                .setContext(context)
                .setMessage(message)
                .build());
    }

    /**
     * Info with one OK button, which calls onOk.
     */
    public static AlertDialog showInfoDialog(final Context context, final String message,
                                             final DialogInterface.OnClickListener onOk) {
        if (context == null) {
            return null;
        }
        // The builder's show creates and displays the dialog at once. A null onOk makes the button
        // only close the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.title_Informations)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /**
     * The bought coupon: the server's message above the coupon details. "Share" calls the share
     * callback, OK the listener.
     */
    public static AlertDialog show(final Context context, final PurchaseCouponData data) {
        if (context == null) {
            return null;
        }
        // A message "A" with formatted text "B" gives "A\n\nB"; a null or empty message shows only
        // "B".
        final String message = data.getMessage() == null || data.getMessage().isEmpty()
                ? data.getFormattedMessage()
                : data.getMessage() + "\n\n" + data.getFormattedMessage();
        // Not cancelable, so only the buttons can close it.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.title_coupon_purchased)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(R.string.lbl_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Share also closes the dialog, like every AlertDialog button, so the OK
                        // listener is not called after sharing.
                        if (data.getShareCallback() != null) {
                            data.getShareCallback().onConfirm();
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is read from data only when OK is clicked.
                        final NoOpDialogListener listener = data.getListener();
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .show();
    }

    /**
     * Lets the user pick a second payment method (when a coupon does not cover the price) or add
     * one.
     */
    public static void showPaymentMethodChooser(final FragmentActivity activity, final PaymentMethodProvider provider,
                                                final AddPaymentClickListener addPaymentClickListener) {
        // Shown as a DialogFragment tagged with its class name; a null activity shows nothing.
        if (activity != null) {
            new AdditionalPaymentDialog(provider, addPaymentClickListener)
                    .show(activity.getSupportFragmentManager(), AdditionalPaymentDialog.class.getName());
        }
    }
}
