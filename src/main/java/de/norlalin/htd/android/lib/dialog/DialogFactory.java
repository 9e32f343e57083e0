/*
 * Turns a DialogModel into an AlertDialog that is already shown, in three forms: info, alert and
 * confirm. Each form starts from createBuilder, adds the model's message through DialogUtils,
 * labels its buttons from model resources with the platform OK and Cancel as fallback, then
 * creates and shows the dialog. A single listener from createClickListener serves every button and
 * tells them apart by the button constant.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;

/**
 * Builds and shows AlertDialogs from a DialogModel. The positive button reaches the model's
 * listener through onConfirm, the negative one through reset; a null listener only closes.
 */
public final class DialogFactory {

    /**
     * Title and icon only; the caller adds message and buttons.
     */
    public static AlertDialog.Builder createBuilder(final Context context, final DialogModel model) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogUtils.applyTitle(builder, model);
        // 0 means no icon resource, so no icon is set.
        if (model.getIconRes() != 0) {
            builder.setIcon(model.getIconRes());
        }
        // When the model is not cancelable, the back key does not close the dialog, so only the
        // buttons can end it.
        return builder.setCancelable(model.isCancelable());
    }

    /**
     * One OK button.
     */
    public static AlertDialog showInfo(final Context context, final DialogModel model) {
        final AlertDialog.Builder builder = createBuilder(context, model);
        DialogUtils.applyMessage(builder, model);
        builder.setPositiveButton(positiveLabel(model), createClickListener(model.getListener()));
        return show(builder);
    }

    /**
     * Like showInfo, with the alert icon.
     */
    public static AlertDialog showAlert(final Context context, final DialogModel model) {
        final AlertDialog.Builder builder = createBuilder(context, model);
        DialogUtils.applyMessage(builder, model);
        // The alert icon replaces any model icon that createBuilder set, because the builder keeps
        // the last icon given.
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(positiveLabel(model), createClickListener(model.getListener()));
        return show(builder);
    }

    /**
     * Positive (model label or OK) and negative (model label or Cancel) button.
     */
    public static AlertDialog showConfirm(final Context context, final DialogModel model) {
        final AlertDialog.Builder builder = createBuilder(context, model);
        DialogUtils.applyMessage(builder, model);
        // One listener instance for both buttons; the which argument decides between onConfirm and
        // reset.
        final DialogInterface.OnClickListener clickListener = createClickListener(model.getListener());
        builder.setPositiveButton(positiveLabel(model), clickListener)
                .setNegativeButton(model.getNegativeButtonRes() != 0
                        ? model.getNegativeButtonRes() : android.R.string.cancel, clickListener);
        return show(builder);
    }

    private static int positiveLabel(final DialogModel model) {
        // 0 means the model gives no label, so the platform OK text is used.
        return model.getPositiveButtonRes() != 0 ? model.getPositiveButtonRes() : android.R.string.ok;
    }

    private static DialogInterface.OnClickListener createClickListener(final NoOpDialogListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, the button still closes the dialog, as every AlertDialog
                // button does.
                if (listener == null) {
                    return;
                }
                // Every button other than the positive one, including a neutral one, leads to
                // reset.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onConfirm();
                } else {
                    listener.reset();
                }
            }
        };
    }

    private static AlertDialog show(final AlertDialog.Builder builder) {
        // The shown dialog is returned so the caller can dismiss it.
        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
