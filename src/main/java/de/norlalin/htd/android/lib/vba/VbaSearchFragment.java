/*
 * Drives the connection search form. The start and destination points live in ConnectionSearch, so
 * the fragment only displays them and opens an input fragment to change one. On the search button
 * it builds a request from the stored search parameters and runs it as a background process. When
 * the process reports back, the result is tracked, and then either an error dialog appears or the
 * connection screen opens with the current search configuration.
 */
package de.norlalin.htd.android.lib.vba;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.hsm.auskunft.AuskunftProzessRequest;
import de.norlalin.htd.android.lib.network.AuskunftProzessTask;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.util.AppState;

/**
 * The search form of the journey planner (screen 10 of ConnectionSearch): start and destination,
 * each opening its input screen, and the search for connections departing now, whose result opens
 * the connection screen.
 */
public class VbaSearchFragment extends BaseFragment2 implements NetworkCallback, View.OnClickListener {

    public AnalyticsParams trackingParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_vba_suche, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.menu_VBA));
        // The fields are refilled on every resume, not only at creation. Returning from a start or
        // destination input screen brings this fragment back with the new point already stored in
        // ConnectionSearch.
        showPoint((TextView) findView(R.id.tv_Start), ConnectionSearch.getStart());
        showPoint((TextView) findView(R.id.tv_Ziel), ConnectionSearch.getZiel());
        findView(R.id.tv_Start).setOnClickListener(this);
        findView(R.id.tv_Ziel).setOnClickListener(this);
        findView(R.id.btn_vba_suche).setOnClickListener(this);
    }

    /**
     * An empty point leaves the field's hint visible.
     */
    public final void showPoint(TextView view, Point point) {
        view.setText(point.isEmpty() ? "" : point.getPointText());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_Start) {
            openInput(new VbaStartFragment());
        } else if (id == R.id.tv_Ziel) {
            openInput(new VbaZielFragment());
        } else if (id == R.id.btn_vba_suche) {
            if (ConnectionSearch.getStart().isEmpty()) {
                Toast.makeText(getActivity(), R.string.err_bitte_erst_start, Toast.LENGTH_SHORT).show();
            } else if (ConnectionSearch.getZiel().isEmpty()) {
                Toast.makeText(getActivity(), R.string.err_bitte_erst_ziel, Toast.LENGTH_SHORT).show();
            } else {
                startSearch();
            }
        }
    }

    public final void openInput(Fragment input) {
        // The input fragment receives this fragment's arguments so that, as VbaStartFragment does,
        // it can pass them on when it creates the search screen again after a point is chosen.
        input.setArguments(getArguments());
        navigateTo(input);
    }

    /**
     * A new search: the first connection of its reply is shown.
     */
    public final void startSearch() {
        // Clearing paging first makes the request ask for the first page of connections instead of
        // continuing a previous result.
        ConnectionSearch.setPaging(null);
        AuskunftProzessRequest request = ConnectionSearch.buildRequest(ConnectionSearch.getSearchParams(getActivity()));
        // Kept in a field because the reply arrives later in onProcessFinished, which tracks the
        // process with these parameters.
        trackingParams = request.getTrackedParams();
        new AuskunftProzessTask(this, "generic.AuskunftProzess").execute(request.toString(), null, null);
    }

    @Override
    public void onProcessFinished(String processName) {
        AnalyticsTracker.track(processName, AppState.getErrorMessage(), trackingParams);
        // An empty connection list counts as failure whatever the process returned. The dialog
        // shows the no-results text together with any error message left in AppState.
        if (ConnectionSearch.getConnections().isEmpty()) {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setErrorMessage(AppState.getErrorMessage())
                    .setMessage(getString(R.string.err_keine_Ergebnisse))
                    .build());
        } else {
            navigateTo(VbaConnectionFragment.newInstance(ConnectionSearch.getSearchConfig()));
        }
    }

    @Override
    public String getScreenName() {
        return "VBASuche";
    }
}
