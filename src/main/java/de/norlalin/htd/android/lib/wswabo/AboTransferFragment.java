package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.R;

/**
 * Confirms that the transfer of the subscription to the chip card was requested; its button leads
 * back to the subscription menu, which then shows the new contract status.
 */
public class AboTransferFragment extends AboBaseFragment {

    @Override
    public String getScreenName() {
        return "AboTransfer";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_abo_transfer, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.lbl_transfer_abo));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_abo_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToSwitchScreen();
            }
        });
    }
}
