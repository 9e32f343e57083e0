package de.norlalin.htd.android.lib.dialog.listener;

/**
 * No-operation implementation of {@link ActionListener} and {@link MarkerListener}.
 */
public class NoOpDialogListener implements ActionListener, MarkerListener {

    /**
     * Not declared by either implemented interface; calling it has no effect.
     */
    public void reset() {
        // No operation implementation
    }

    /**
     * Perform an action when triggered.
     */
    @Override
    public void onAction() {
        // No operation implementation
    }

    /**
     * Called by the dialogs' confirm buttons; listeners that override only onAction get it there.
     */
    public void onConfirm() {
        onAction();
    }
}
