/*
 * Runs when the disconnect dialog is confirmed and makes the fragment send a removal request for
 * the status kept by the parent listener.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import de.norlalin.htd.android.lib.dialog.listener.ActionListener;

public class ConnectionRemovalCallback implements ActionListener {

    public final PassButtonClickListener parent;

    public ConnectionRemovalCallback(final PassButtonClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAction() {
        parent.fragment.requestConnectionRemoval(parent.status);
    }

}
