package de.norlalin.htd.android.lib.dialog.listener;

/**
 * Listener interface for handling action events.
 */
public interface ActionListener {

    /**
     * Perform an action when triggered.
     */
    void onAction();
}
