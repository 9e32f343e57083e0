package de.norlalin.htd.android.lib.dialog.listener;

/**
 * Listener interface for handling two different actions.
 */
public interface DualActionListener {

    /**
     * Perform the primary action.
     */
    void onPrimaryAction();

    /**
     * Perform the secondary action.
     */
    void onSecondaryAction();
}
