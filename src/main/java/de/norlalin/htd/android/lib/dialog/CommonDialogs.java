/*
 * Builds and shows the app's recurring alert dialogs, mostly by filling a DialogModel builder from
 * createDefaultDialogModel, which presets the info icon, and passing it to DialogFactory.showInfo,
 * showConfirm or showAlert. Callers pass a NoOpDialogListener where they need to react to the
 * user's choice; the shown dialog is returned only by the create* helpers. Two nested classes hold
 * the stateful cases. MigrationInfoDialog reads and writes the last-shown time in AppSettings to
 * limit its prompt to once per day. ControlHintDialog derives a numeric key from the package name
 * and a ticket id, and shows it with the ticket's hint.
 */
package de.norlalin.htd.android.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.config.WebUrls;
import de.norlalin.htd.android.lib.dbobj.PurchasedSection;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.ui.view.base.MessageView;
import de.norlalin.htd.android.lib.ui.view.base.WebViewMinSize;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.ColorUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.PinCodec;

import java.util.concurrent.TimeUnit;

/**
 * Utilities for creating common dialogs used in multiple places
 */
public final class CommonDialogs {

    /**
     * Every helper below starts from this builder, so each dialog carries the default info icon
     * unless a caller overrides it.
     */
    public static DialogModel.DialogModelBuilder createDialogModel() {
        return createDefaultDialogModel();
    }

    public static void showMessageDialog(final Context context, final String message,
                                         final NoOpDialogListener listener) {
        // An empty title is replaced by the generic information title inside createTitledDialog,
        // so this shows a plain message under that heading.
        createTitledDialog(context, "", message, listener);
    }

    public static void showLoginRequiredInfo(final Context context) {
        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.ent_must_be_loggedin)
                        .build());
    }

    public static void showNightTimetableInfo(final Context context, final NoOpDialogListener listener) {
        DialogFactory.showConfirm(context,
                createDialogModel()
                        .setTitleRes(R.string.title_open_night_timetable)
                        .setMessageRes(R.string.msg_open_night_timetable)
                        .setListener(listener)
                        .build());
    }

    /**
     * Zeigt Infos über die Arten von Kontrollmedien an.
     *
     * @param context der Application Context
     */
    public static void showControlMediumInfo(final Context context) {
        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.types_of_kontrol_medium)
                        .build());
    }

    public static void showNoRegionFoundInfo(final Context context) {
        DialogFactory.showAlert(context,
                createDialogModel()
                        .setTitleRes(R.string.noRegionFoundTitle)
                        .setMessageRes(R.string.noRegionFound)
                        .build());
    }

    public static void showNoRegionInfo(final Context context, final NoOpDialogListener listener) {

        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_HT)
                        .setMessageRes(R.string.app_info_no_region)
                        .setListener(listener)
                        .build());
    }

    public static void showSavePinPrompt(final Context context, final NoOpDialogListener listener) {
        DialogFactory.showConfirm(context,
                createDialogModel()
                        .setTitleRes(R.string.menu_PinSpeichern)
                        .setMessageRes(R.string.msg_PinSpeichernBeenden)
                        .setListener(listener)
                        .build());
    }

    /**
     * Unlike the show* helpers, this passes an already resolved title string and a caller-built
     * message text instead of resource ids, and hands back the dialog.
     */
    public static AlertDialog createVersionInfoDialog(final Context context, final String message) {
        return DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitle(context.getString(R.string.lbl_VerInfo))
                        .setMessage(message)
                        .build());
    }

    /**
     * Zeigt den Hinweis zum Anhängen einer Datei an.
     *
     * @param context der Application Context
     */
    public static void showAttachFileInfo(final Context context) {
        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.ent_please_attach_file)
                        .build());
    }

    public static void showSaveSettingsPrompt(final Context context, final NoOpDialogListener listener) {
        DialogFactory.showConfirm(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.ask_save_settings)
                        .setListener(listener)
                        .build());
    }

    /**
     * The dialog is created up front but shown only from onPageFinished. If the page never finishes
     * loading, nothing appears.
     */
    public static void showWebViewDialog(final Context context) {
        final WebViewMinSize web = new WebViewMinSize(context);
        web.loadUrl(WebUrls.getInfoUrl());

        // The close button has no listener; an AlertDialog button dismisses the dialog on its own,
        // so nothing else runs.
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setView(web)
                .setNegativeButton(R.string.lbl_close, null)
                .create();

        web.setWebClient(new WebViewMinSize.PageFinishedListener() {
            @Override
            public void onPageFinished() {
                dialog.show();
            }
        });
    }

    public static void showPaymentDeletedInfo(final Context context, final NoOpDialogListener listener) {
        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.msg_payment_deleted)
                        .setListener(listener)
                        .build());
    }

    public static AlertDialog createInfoDialog(final Context context, final String message) {
        // Delegates with a null listener, so the dialog only closes when a button is pressed.
        return createInfoDialog(context, message, null);
    }

    public static AlertDialog createInfoDialog(final Context context, final String message,
                                               final NoOpDialogListener listener) {
        // Goes through showConfirm rather than showInfo, so it gets the confirm variant built by
        // DialogFactory despite the information title.
        return DialogFactory.showConfirm(context,
                createDialogModel()
                        .setTitle(context.getString(R.string.title_Informations))
                        .setMessage(message)
                        .setListener(listener)
                        .build());
    }

    public static void showCouponInvalidInfo(final Context context) {
        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_coupon_invalid_value_added)
                        .setMessageRes(R.string.msg_coupon_invalid_value_added)
                        .build());
    }

    public static void showRegisterSuccessInfo(final Context context, final NoOpDialogListener listener) {
        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.msg_register_success)
                        .setListener(listener)
                        .build());
    }

    /**
     * Zeigt einen Hinweis an, daß bis zu fünf Dateien hinzugefügt werden können.
     *
     * @param context der Application Context
     */
    public static void showFileLimitInfo(final Context context) {
        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.ent_5_files_allowed)
                        .build());
    }

    public static void showDeletePaymentConfirm(final Context context, final NoOpDialogListener listener) {
        DialogFactory.showConfirm(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.msg_delete_payment_confirm)
                        .setPositiveButtonRes(R.string.polish_command_delete)
                        .setListener(listener)
                        .build());
    }

    public static void showPinPerSmsInfo(final Context context, final NoOpDialogListener listener) {
        DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitleRes(R.string.title_Informations)
                        .setMessageRes(R.string.info_pin_per_sms)
                        .setListener(listener)
                        .build());
    }

    public static void showDeleteDataConfirm(final Context context, final NoOpDialogListener listener) {
        DialogFactory.showConfirm(context,
                createDialogModel()
                        .setTitleRes(R.string.menu_DatenLoeschen)
                        .setMessageRes(R.string.msg_DatenLoeschen)
                        .setListener(listener)
                        .build());
    }

    public static AlertDialog createTitledDialog(final Context context, final String title, final String message,
                                                 final NoOpDialogListener listener) {
        // A null or empty title falls back to the generic information title; any other title is
        // used as given.
        return DialogFactory.showInfo(context,
                createDialogModel()
                        .setTitle(StringUtils.isEmpty(title) ? context.getString(R.string.title_Informations) : title)
                        .setMessage(message)
                        .setListener(listener)
                        .build());
    }

    public static void showKontostandInfo(final Context context, final String message,
                                          final NoOpDialogListener listener) {
        DialogFactory.showInfo(context, createDialogModel()
                .setTitleRes(R.string.menu_Kontostand)
                .setMessage(message)
                .setListener(listener)
                .build());
    }

    /**
     * Zeigt einen Hinweis zum Zuweisen eines Tokens an.
     *
     * @param context der Application Context
     * @return der Dialog
     */
    public static Dialog createTokenAssignDialog(final Context context) {
        return DialogFactory.showInfo(context, createDialogModel()
                .setTitleRes(R.string.title_assign_token)
                .setMessageRes(R.string.lbl_read_token_hint)
                .build());
    }

    /**
     * Returns a fresh builder on each call, so callers can change it without affecting other
     * dialogs.
     */
    public static DialogModel.DialogModelBuilder createDefaultDialogModel() {
        return new DialogModel.DialogModelBuilder()
                .setIconRes(R.drawable.ic_dialog_info);
    }

    /**
     * Shows the migration info at most once a day.
     */
    public static final class MigrationInfoDialog {

        public static AlertDialog showMigrationInfo(final Context context, final NoOpDialogListener listener) {
            final long currentTime = System.currentTimeMillis();
            // Returns before building any view when the prompt was shown within the last day, so
            // the caller gets null and no settings are written.
            if (!isMigrationDue(currentTime, AppSettings.getKvbMigrationShowDate())) {
                return null;
            }

            // The string resource is converted to a Spanned so that its markup is shown styled
            // inside the MessageView.
            final Spanned message = ColorUtil.toSpanned(context.getString(R.string.msg_kvb_migration_info));
            final MessageView messageView = new MessageView(context);
            messageView.setMessage(message);

            // One listener serves both buttons, telling them apart by the which argument.
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            listener.onConfirm();
                        } else {
                            // Only a positive and a negative button are set, so this branch is
                            // reached by the cancel button; closing the dialog in any other way
                            // calls neither method.
                            listener.reset();
                        }
                    }
                }
            };

            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(messageView)
                    .setPositiveButton(R.string.lbl_leave_kvp, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .create();
            dialog.show();

            // The time is stored only after show(), so the one-day window counts from the moment
            // the prompt actually appeared.
            AppSettings.setKvbMigrationShowDate(currentTime);

            return dialog;
        }

        public static boolean isMigrationDue(final long currentTime, final long lastMigrationRequest) {
            final long delta = (currentTime - lastMigrationRequest);

            // Strictly greater than 86,400,000 ms: shown 25 h ago gives 90,000,000 and is due,
            // exactly 24 h ago is not. A clock set back before the stored time gives a negative
            // delta, so nothing is shown.
            return delta > TimeUnit.DAYS.toMillis(1);
        }
    }

    public static final class ControlHintDialog {

        public static AlertDialog showControlHint(final Context context, final PurchasedSection ticket) {
            // The key depends only on the app's package name and the ticket's id, so the same
            // ticket always yields the same key on the same app.
            final String key = computeBillingKey(context, ticket.getOeid());
            final String hint = ticket.getHint();

            // With a hint the key and hint are separated by a blank line; with a null or empty
            // hint only the key is shown.
            final String message = StringUtils.isNotEmpty(hint)
                    ? key + "\n\n" + hint
                    : key;

            return DialogFactory.showInfo(context, createDialogModel()
                    .setTitleRes(R.string.title_kontroll_hinweis)
                    .setMessage(message)
                    .build());
        }

        public static String computeBillingKey(final Context context, final String oeid) {
            final StringBuilder sb = new StringBuilder();

            final String packageName = AppInfo.getInstance(context).getPackageName();
            // The digest must hold at least 7 bytes, or the loop below throws
            // ArrayIndexOutOfBoundsException.
            final byte[] digest = new PinCodec(packageName + "." + oeid).digest();

            // Multiplies the first 7 digest bytes as signed values (-128..127). The largest
            // magnitude, 128^7 = 2^49, fits in a long, so the product cannot overflow; one zero
            // byte makes the whole result 0.
            long result = 1L;
            for (int i = 0; i < 7; i++) {
                final int digestByte = digest[i];
                result *= digestByte;
            }

            // Math.abs drops the sign left by an odd count of negative bytes, so only digits are
            // appended.
            sb.append(Math.abs(result));

            // Each pass appends a 0 and then the builder's whole content again, roughly doubling
            // it. Example: 12345 (5 chars) becomes 123450123450 (12), then 1234501234500 followed
            // by itself (26), which ends the loop. The result can exceed 16 characters.
            while (sb.length() < 16) {
                sb.append("0");
                sb.append(sb);
            }

            LogHelper.logDebug("HtdDialog", "MD5 für MNO-Billing: " + sb.toString());

            return sb.toString();
        }
    }
}
