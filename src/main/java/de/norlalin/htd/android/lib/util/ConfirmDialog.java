package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.listener.ActionListener;

/**
 * Tells the user about a changed tariff and lets them go on; OK calls the listener (which may be
 * null).
 */
public class ConfirmDialog {
    public final Activity activity;
    public final ActionListener listener;

    public ConfirmDialog(Activity activity, ActionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The tariff of the given organisation was updated or is loaded anew.
     */
    public AlertDialog show(int kvp) {
        return show(activity.getString(R.string.msg_tarif_changed, getTarifName(kvp)), false);
    }

    /**
     * No ticket of the tariff fits the given price variant; the user picks one.
     */
    public AlertDialog show(int kvp, String pv) {
        return show(activity.getString(R.string.msg_tarif_no_match, getTarifName(kvp), pv), true);
    }

    public String getTarifName(int kvp) {
        final OrgListEntry<Object> entry = HandyTicketDatabase.getInstance(activity).getTarifEntry(kvp);
        return entry != null ? entry.getName() : String.valueOf(kvp);
    }

    private AlertDialog show(String message, boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.title_Informations)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onAction();
                        }
                    }
                });
        if (cancelable) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.show();
    }
}
