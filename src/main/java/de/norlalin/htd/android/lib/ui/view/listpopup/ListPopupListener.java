/*
 * Callback a popup's list adapter uses to report the picked row.
 */
package de.norlalin.htd.android.lib.ui.view.listpopup;

public interface ListPopupListener {
    void onItemSelected(String key, String value);
}
