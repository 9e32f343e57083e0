/*
 * Shows a list of ListPopupItem entries in an AlertDialog that closes as soon as one is picked,
 * then passes the chosen key and value to the caller's listener.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.ui.view.listpopup.ListPopupItem;
import de.norlalin.htd.android.lib.ui.view.listpopup.ListPopupListener;
import de.norlalin.htd.android.lib.ui.view.listpopup.ListPopupView;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.List;

/**
 * Utilities for showing list popup dialogs.
 */
public final class ListPopupDialogs {

    public static void showListPopup(final Context context, final List<ListPopupItem> items,
                                     final ListPopupListener listener) {
        // An empty title leaves the popup's title unset.
        showListPopup(context, "", items, listener);
    }

    public static void showListPopup(final Context context, final String title,
                                     final List<ListPopupItem> items, final ListPopupListener listener) {
        final ListPopupView listPopupView = new ListPopupView(context);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(listPopupView)
                .create();

        if (!StringUtils.isEmpty(title)) {
            listPopupView.setTitle(title);
        }

        // The dialog is created before the items are bound, because the selection wrapper must
        // reach it to dismiss it.
        listPopupView.setItems(items, new ListPopupListener() {
            @Override
            public void onItemSelected(final String key, final String value) {
                // Dismisses first, so the caller's listener runs with the popup already closing;
                // the listener must be non-null because it is called without a check.
                dialog.dismiss();

                listener.onItemSelected(key, value);
            }
        });

        dialog.show();
    }
}
