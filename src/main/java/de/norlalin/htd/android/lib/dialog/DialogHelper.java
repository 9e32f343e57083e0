package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;

/**
 * The progress dialog shown while a request runs.
 */
public final class DialogHelper {

    /**
     * Shows a spinner with a "please wait" text. It cannot be cancelled by the user; the caller
     * dismisses it.
     */
    public static AlertDialog showProgressDialog(final Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(LayoutInflater.from(context).inflate(R.layout.dialog_progress, null))
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }
}
