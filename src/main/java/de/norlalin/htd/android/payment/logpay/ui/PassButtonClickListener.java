/*
 * Handles the pass button using the status captured when the button was last updated. A connected
 * status opens a disconnect confirmation that triggers ConnectionRemovalCallback. Otherwise the
 * sign-in fragment for the status's connect URL opens, with the fragment as its callback.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.view.View;

import de.norlalin.htd.android.lib.dialog.MonheimDialogs;
import de.norlalin.htd.android.lib.monheim.MonheimUserStatus;
import de.norlalin.htd.android.payment.monheim.MonheimAuthFragment;

public class PassButtonClickListener implements View.OnClickListener {

    public final ChangeUserDataFragment fragment;
    public final MonheimUserStatus status;

    public PassButtonClickListener(final ChangeUserDataFragment fragment, final MonheimUserStatus status) {
        this.fragment = fragment;
        this.status = status;
    }

    @Override
    public void onClick(View v) {
        if (status.getMhpConnected()) {
            MonheimDialogs.showDisconnectedConfirm(fragment.getActivity(), new ConnectionRemovalCallback(this));

        } else {
            fragment.openPassAuth(MonheimAuthFragment.newInstance(status.getMhpConnectUrl(), fragment));
        }
    }

}
