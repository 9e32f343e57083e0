package de.norlalin.htd.android.lib.ui.view.header;

/**
 * Receives clicks on the header; the title reports 0.
 */
public interface HeaderClickListener {
    void onHeaderClicked(int id);
}
