package de.norlalin.htd.android.lib.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.entitlement.EntitlementDialogModel;

/**
 * Dialogs about the state of the uploaded entitlement (Berechtigungsnachweis). The positive
 * button reaches the listener's onAction, the negative one its reset.
 */
public final class EntitlementStatusDialog {

    /**
     * Texts and buttons depend on the status (see EntitlementDialogModel); the listener may be
     * null.
     */
    public static AlertDialog show(final Context context, final String status, final NoOpDialogListener listener) {
        return DialogFactory.showConfirm(context,
                EntitlementDialogModel.EntitlementStrings.createModel(context, status)
                        .setListener(listener)
                        .build());
    }

    /**
     * Asks before the entitlement is deleted.
     */
    public static AlertDialog showConfirm(final Context context, final NoOpDialogListener listener) {
        return DialogFactory.showConfirm(context, new DialogModel.DialogModelBuilder()
                .setTitleRes(R.string.ent_delete)
                .setMessageRes(R.string.ent_delete_confirm)
                .setPositiveButtonRes(R.string.ent_delete)
                .setListener(listener)
                .build());
    }
}
