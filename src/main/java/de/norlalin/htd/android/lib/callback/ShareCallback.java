package de.norlalin.htd.android.lib.callback;

/**
 * The user chose to share.
 */
public interface ShareCallback {
    void onConfirm();
}
