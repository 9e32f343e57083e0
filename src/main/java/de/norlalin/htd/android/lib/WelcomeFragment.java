/*
 * Lets the user pick a region: the list is filled from the tariffs stored in HandyTicketDatabase,
 * and a tariff refresh starts as soon as the view exists. A tap stores that region's org id as the
 * active one and starts its tariff download. Both downloads report back to onFinished, which tells
 * them apart by selectedKvp. With no pick it rebuilds the list; otherwise it opens the home screen
 * once a tariff is stored, or clears the pick so another row can be tried.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.update.TarifUpdateListener;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.OrgListEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Region choice: fetches the organisation list, stores the chosen region as the active one and
 * downloads its tariff, then opens the main menu.
 */
public class WelcomeFragment extends BaseFragment2 implements TarifUpdateListener, AdapterView.OnItemClickListener {

    public ListView listView;
    /**
     * Kept in the same order as the adapter's names, so a list position indexes straight into it;
     * each showRegions call replaces it.
     */
    public Vector<OrgListEntry<?>> regions = new Vector<>();
    /**
     * The region whose tariff is being downloaded; -1 while the list is shown.
     */
    public int selectedKvp = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list_regions);
        listView.setOnItemClickListener(this);
        showRegions();
        // Runs after showRegions so the stored tariffs show at once; when this refresh ends,
        // onFinished sees -1 unless a row was tapped meanwhile, and rebuilds the list.
        new UpdateManager(getActivity(), this).refreshTarif(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.title_welcome));
    }

    @Override
    public String getScreenName() {
        return "Welcome";
    }

    public void showRegions() {
        FragmentActivity activity = getActivity();
        // Without an attached activity there is no database or adapter context, so the list keeps
        // its old content.
        if (activity == null) {
            return;
        }
        regions = HandyTicketDatabase.getInstance(activity).getTarifs();
        List<String> names = new ArrayList<>();
        for (OrgListEntry<?> region : regions) {
            names.add(region.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match regions because showRegions built the names in the same order. Keeping
        // the id marks the next onFinished as the end of this region's download.
        selectedKvp = regions.get(position).getOrgId();
        AppSettings.storeActiveKvp(getActivity(), selectedKvp);
        new UpdateManager(getActivity(), this).startUpdate(selectedKvp, 0, false);
    }

    @Override
    public void onFinished() {
        if (selectedKvp == -1) {
            showRegions();
        } else if (HandyTicketDatabase.getInstance(getActivity()).countTarife() > 0) {
            Navigator navigator = getNavigator();
            if (navigator != null) {
                navigator.navigateTo(R.id.btn_Home);
            }
        } else {
            // The tariff did not arrive: the list stays for another try.
            selectedKvp = -1;
        }
    }

    @Override
    public void onFinishedWithMessage(String message) {
        // The dialog needs an activity, but onFinished runs either way so the list refresh or
        // navigation still follows the message.
        if (getActivity() != null) {
            CommonDialogs.createInfoDialog(getActivity(), message);
        }
        onFinished();
    }
}
