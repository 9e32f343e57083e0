/*
 * Shows a five-entry subscription menu and sends each tap to its screen. When the view is built,
 * the AboMenuAdapter gets the contract status cached in AppState. It gets it again after the
 * abo.AboStatusContractProcess request, which is sent when the "check_abo_feature" argument is
 * true or no status is cached yet. onProcessFinished reads AppState's error message: an empty one
 * means the status is passed on to the adapter, any other text is shown in an error dialog. Taps
 * are matched by label text. The change and cancel screens get the cached status's ticket name, or
 * null without a status.
 */
package de.norlalin.htd.android.lib.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.wswabo.AboCancelFragment;
import de.norlalin.htd.android.lib.wswabo.AboFragments;
import de.norlalin.htd.android.lib.wswabo.AboMenuAdapter;
import de.norlalin.htd.android.lib.wswabo.AboStatusContractResponse;
import de.norlalin.htd.android.lib.wswabo.ChipCardInputFragment;

import java.util.ArrayList;

/**
 * Subscription menu: show my tickets, new, change, cancel and transfer. The entries follow the
 * contract status; with "check_abo_feature", or while no status is known, the status is asked
 * from the server first.
 */
public class AboFragment extends BaseFragment2 implements NetworkCallback, AdapterView.OnItemClickListener {

    public final ArrayList<String> menuItems = new ArrayList<>();
    public AboMenuAdapter adapter;

    /**
     * The flag is stored in the arguments that onViewCreated reads; true forces a status request
     * even when AppState already holds a status.
     */
    public static AboFragment newInstance(boolean checkAboFeature) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("check_abo_feature", checkAboFeature);
        AboFragment fragment = new AboFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getScreenName() {
        return "AboMenu";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_wsw_abo_management, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cleared first because the field outlives the view: each new view would otherwise append
        // the five labels again.
        menuItems.clear();
        // The order here is the row order; onItemClick matches taps against these same strings,
        // not against positions.
        menuItems.add(getString(R.string.lbl_show_my_tickets));
        menuItems.add(getString(R.string.lbl_new_abo));
        menuItems.add(getString(R.string.lbl_change_abo));
        menuItems.add(getString(R.string.lbl_cancel_abo));
        menuItems.add(getString(R.string.lbl_transfer_abo));

        adapter = new AboMenuAdapter(getContext(), menuItems);
        // Shows the cached status right away; it may be null, which is the case that triggers the
        // request below.
        adapter.updateStatus(AppState.getAboStatus());
        ListView listView = view.findViewById(R.id.main_listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Bundle arguments = getArguments();
        // Arguments are missing when the fragment was created without newInstance; then only a
        // missing cached status triggers the request.
        if ((arguments != null && arguments.getBoolean("check_abo_feature")) || AppState.getAboStatus() == null) {
            // This fragment is the connection, so the answer arrives in onProcessFinished; the PIN
            // from DeviceInfo goes with the request.
            NetworkClient.send(new Request.RequestBuilder()
                    .setConnection(this)
                    .setProcessName("abo.AboStatusContractProcess")
                    .setPin(DeviceInfo.getPin())
                    .setIdlingListener(getIdlingHost())
                    .build());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.title_abo_management));
    }

    @Override
    public void onProcessFinished(String processName) {
        // Success is read from AppState, not from the callback: an empty error message counts as
        // success, and the status is then read again from AppState.
        String msg = AppState.getErrorMessage();
        if (StringUtils.isEmpty(msg)) {
            adapter.updateStatus(AppState.getAboStatus());
        } else {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getContext())
                    .setProcessName(processName)
                    .setMessage(msg)
                    .build());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped label is compared with each string resource in turn; a label matching none of
        // the five does nothing.
        String item = menuItems.get(position);
        AboStatusContractResponse status = AppState.getAboStatus();
        // Without a cached status, the change and cancel screens get a null ticket name.
        String ticketName = status != null ? status.getAboTicketName() : null;
        if (item.equals(getString(R.string.lbl_show_my_tickets))) {
            Navigator navigator = getNavigator();
            if (navigator != null) {
                // This entry uses the navigator's R.id.btn_GekaufteTickets destination; the other
                // entries push a fragment through navigateTo.
                navigator.navigateTo(R.id.btn_GekaufteTickets);
            }
        } else if (item.equals(getString(R.string.lbl_new_abo))) {
            navigateTo(AboFragments.createFragment(false));
        } else if (item.equals(getString(R.string.lbl_change_abo))) {
            // Change and cancel both open AboCancelFragment; change goes through createInstance
            // with the flag true.
            navigateTo(AboCancelFragment.createInstance(ticketName, true));
        } else if (item.equals(getString(R.string.lbl_cancel_abo))) {
            navigateTo(AboCancelFragment.newInstance(ticketName));
        } else if (item.equals(getString(R.string.lbl_transfer_abo))) {
            navigateTo(new ChipCardInputFragment());
        }
    }
}
