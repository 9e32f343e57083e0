/*
 * Shows informational messages that have a "don't show again" checkbox. The checkbox state is
 * stored as a named flag in AppSettings. Every createInfoDialog overload ends in the six-argument
 * form. That form wires an InfoCallback to AppSettings flags and hands the model to
 * showInfoDialog. showInfoDialog skips the dialog when there is no message or when the flag is
 * already set. On OK it stores the flag if the box is ticked, then calls the listener.
 */
package de.norlalin.htd.android.lib.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.InfoCallback;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.info.InfoDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.info.InfoDialogView;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Utilities for creating dialogs to show messages to user.
 */
public final class InfoDialogs {

    /**
     * Shows a simple message.
     *
     * @param context the context
     * @param message message to be showed
     */
    public static void showInfoMessage(final Context context, final String message) {
        // All messages shown through here share one fixed property key, so ticking "don't show
        // again" once suppresses every later call of this method.
        createInfoDialog(context, "", message, "DO_NOT_SHOW_VBA_SOFORT");
    }

    /**
     * Create an info dialog.
     *
     * @param context The Application Context
     * @param title   Title of the dialog box
     * @param message Message of the dialog box
     * @return The created dialog
     */
    public static AlertDialog createInfoDialog(final Context context,
                                               final String title,
                                               final String message) {
        // The message text doubles as the property key, so "don't show again" is remembered for
        // that exact text only.
        return createInfoDialog(context, title, message, message, 0, null);
    }

    /**
     * Create an info dialog.
     *
     * @param context  The Application Context
     * @param title    Title of the dialog box
     * @param message  Message of the view
     * @param property Property to store answer of "show dialog again"
     * @param listener Listener to handle dialog OnOk action
     * @return The created dialog
     */
    public static AlertDialog createInfoDialog(final Context context,
                                               final String title,
                                               final String message,
                                               final String property,
                                               final NoOpDialogListener listener) {
        return createInfoDialog(context, title, message, property, 0, listener);
    }

    public static AlertDialog createInfoDialog(final Context context,
                                               final String title,
                                               final String message,
                                               final String property) {
        return createInfoDialog(context, title, message, property, 0, null);
    }

    public static AlertDialog createInfoDialog(final Context context,
                                               final String title,
                                               final String message,
                                               final String property,
                                               final int resIcon,
                                               final NoOpDialogListener listener) {
        final InfoDialogModel dialogModel = (InfoDialogModel) new InfoDialogModel.InfoDialogModelBuilder()
                .setCallback(new InfoCallback() {
                    @Override
                    public void saveProperty(final String key) {
                        // An unticked box arrives here as a null key, so nothing is stored and the
                        // message keeps appearing.
                        if (!StringUtils.isEmpty(key)) {
                            AppSettings.markFlagSet(key);
                        }
                    }

                    @Override
                    public boolean isPropertySet(final String key) {
                        return AppSettings.isFlagSet(key);
                    }
                })
                .setPropertyKey(property)
                .setImageRes(resIcon)
                .setTitle(StringUtils.isEmpty(title) ? context.getString(R.string.title_Informations) : title)
                .setMessage(message)
                .setListener(listener)
                .build();

        return showInfoDialog(context, dialogModel);
    }

    @SuppressLint("RestrictedApi")
    public static AlertDialog showInfoDialog(final Context context, final InfoDialogModel model) {
        // Returns null without showing anything when the model has neither a message text nor a
        // message resource.
        if (TextUtils.isEmpty(model.getMessage()) && model.getMessageRes() == 0) {
            return null;
        }

        // abort if the user chose not to show it again
        final InfoCallback callback = model.getCallback();
        if (callback != null && callback.isPropertySet(model.getPropertyKey())) {
            return null;
        }

        final InfoDialogView infoView = new InfoDialogView(context);
        // A non-zero message resource takes precedence over the text message.
        infoView.setMessage(model.getMessageRes() == 0
                ? model.getMessage()
                : context.getString(model.getMessageRes()));

        final int icon = model.getImageRes();
        // Zero means no image, so the view keeps whatever it shows by default.
        if (icon != 0) {
            infoView.setImage(icon);
        }

        final AlertDialog.Builder builder = DialogFactory.createBuilder(context, model);
        DialogUtils.setContentView(builder, infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // Passes the property key only when the box is ticked; otherwise null,
                            // which the callback from createInfoDialog ignores.
                            callback.saveProperty(infoView.isDontShowAgainChecked() ? model.getPropertyKey() : null);
                        }

                        final NoOpDialogListener listener = model.getListener();
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
}
