/*
 * Collects a place and a stop, or one combined field, and looks up matching points after a typing
 * pause. It lists the candidates and then either opens the result fragment or sends a full process
 * request. Each edit reaches afterTextChanged, which posts searchRunnable after autocompleteDelay;
 * performSearch then runs an OrtsaufloesungTask whose results arrive in onPointsResolved. A chosen
 * point goes through onPointSelected to ConnectionSearch; a point that is still unresolved goes to
 * startSearchForPoint, whose answer comes back in onProcessFinished. Shared state lives in the
 * static ConnectionSearch, and resolver.getTarget() decides whether the start (1) or the
 * destination side is read and written. The resolver is created in onCreate, and nearly every
 * later callback reads it.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.ResolverStrategy;
import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.AuskunftParameters;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.hsm.auskunft.AuskunftProzessRequest;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationProvider;
import de.norlalin.htd.android.lib.network.AuskunftProzessTask;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.system.SystemStatus;
import de.norlalin.htd.android.lib.task.OrtsaufloesungListener;
import de.norlalin.htd.android.lib.task.OrtsaufloesungTask;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.HashUtils;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Eingabe eines Ortes (Adresse) oder einer Haltestelle über eine Strategie.
 * Hier erfolgt die Suche in der Ortsauflösung.
 */
public abstract class AuskunftInputFragment extends BaseFragment2
        implements View.OnKeyListener, NetworkCallback, PointSelectionListener, View.OnClickListener, TextWatcher,
        OrtsaufloesungListener, ProgressCallback {

    public static final String TAG = AuskunftInputFragment.class.getSimpleName();
    /**
     * Place field; in single-field mode onResume and fillFields put the point text here instead.
     */
    public EditText ortInput = null;
    /**
     * Stop field; it is hidden in single-field mode, which lets startSearchForPoint skip its
     * emptiness check.
     */
    public EditText hstInput = null;
    /**
     * Candidate list; showResultsView and hideProgress switch it against progressView.
     */
    public RecyclerView pointList = null;
    public View progressView;
    /**
     * Made visible by onPointsResolved only when the new adapter is empty.
     */
    public View errorView;
    public Button weiterButton = null;
    /**
     * List of points that are shown to the user for him to choose from.
     */
    public List<Point> points = new Vector<>();
    /**
     * type of point that is being searched.
     */
    public int pointType = 6;

    /**
     * ImageButton that shows the icon of the point's type.
     */
    public ImageButton typeButton;

    /**
     * Point of the field that is currently edited.
     */
    public Point currentPoint = null;

    /**
     * Set in onCreate from createResolver; the view callbacks read it, so it must exist before the
     * view does.
     */
    public ResolverStrategy resolver;

    /**
     * Taken from the prepared request in startSearchForPoint, and reset to empty params after
     * onProcessFinished has tracked it.
     */
    public AnalyticsParams trackingParams;

    /**
     * Bound to the main looper, so the delayed search runs on the UI thread where the views may be
     * touched.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so removeCallbacks in cancelPendingSearch can drop a search that
     * was posted but has not run.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            performSearch();
        }
    };
    /**
     * Milliseconds between the last edit and the autocomplete search; it is static, so onStart
     * reloading it affects every instance.
     */
    public static int autocompleteDelay = 1000;

    /**
     * Starte die neue Abfrage mit den ausgewählten Daten.
     */
    public final void startSearchForPoint(Point pPoint) {
        // Goes on only when the stop field is hidden or already holds text; otherwise nothing is
        // sent and no progress is shown.
        if ((hstInput.getVisibility() != View.VISIBLE) || !StringUtils.isEmpty(
                hstInput.getText().toString())) {
            boolean departureMonitor = false;

            // A stop point (type 3) under a departure-monitor resolver selects the
            // departure-monitor process instead of the connection process.
            if ((pPoint.getTyp() == 3) && resolver.isHaltestellenMonitor()) {
                departureMonitor = true;
            }
            String processName;
            if (departureMonitor) {
                processName = "generic.HaltestellenMonitorProzess";
            } else {
                processName = "generic.AuskunftProzess";
            }
            AuskunftProzessTask task = new AuskunftProzessTask(this, processName);

            // combined type 6 is sent as type 4
            int type = resolveType(pPoint, departureMonitor);
            // The caller's point is changed in place; e.g. a combined resolver makes resolveType
            // return 6, which is stored as 4.
            pPoint.setTyp(type == 6 ? 4 : type);

            // Departure monitors switch off the limited-results mode before the request is
            // prepared.
            if (resolver.isHaltestellenMonitor()) {
                ConnectionSearch.setLimitedResults(false);
            }

            AuskunftProzessRequest lRequest;

            AuskunftParameters.Builder lBuilder = new AuskunftParameters.Builder();
            // The request bundles source type, point, target side and resolver flags; its toString
            // output is the payload the task sends.
            lRequest = ConnectionSearch.prepareRequest(lBuilder.sourceType(getSourceType()).point(pPoint).
                    target(resolver.getTarget()).singleField(resolver.isSingleField()).
                    ortSource(resolver.isOrtSource()).resolver(resolver).build());
            //set Analytics params
            if (lRequest.getTrackedParams() == null) {
                // With no tracked params on the request, an empty params object is used, so
                // onProcessFinished tracks with a non-null value.
                trackingParams = new AnalyticsParams.AnalyticsParamsBuilder().build();
            } else {
                trackingParams = lRequest.getTrackedParams();
            }
            // The task is given this fragment as its callback; results arrive in
            // onProcessFinished.
            task.execute(lRequest.toString(), null, null);

            // Replaces the list with the progress view while the request runs.
            showResultsView();
        }
    }

    /**
     * Hides the list and the error message and shows the progress view; hideProgress reverses the
     * list and progress part.
     */
    public final void showResultsView() {
        pointList.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }


    /**
     * Drops a search posted by afterTextChanged that has not started yet; a task already running
     * is not affected.
     */
    public final void cancelPendingSearch() {
        handler.removeCallbacks(searchRunnable);
    }


    /**
     * Maps the resolver's source flags to the request's source type; the place source is checked
     * first, so it wins when both flags are set.
     */
    public final String getSourceType() {

        if (resolver.isOrtSource()) {
            return "ort";
        } else if (resolver.isHsmSource()) {
            return "hsm";
        }

        // VBA als default
        return "vba";

    }

    @Override
    public void onPointEdit(Point point) {
        // Copies the edited point into the input fields and shows the next button, so the text can
        // be submitted.
        fillFields(point);
        weiterButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProcessFinished(String pErrorText) {
        // An empty error type means success; a non-empty one leads to an error dialog instead of
        // reading the result lists.
        final String lErrorType = ConnectionSearch.getErrorType();

        if (lErrorType.length() != 0) {
            LogHelper.logError(TAG, lErrorType);
            String okMsg = getString(R.string.err_keine_Ergebnisse);

            ErrorDialogModel.ErrorDialogBuilder builder = new ErrorDialogModel.ErrorDialogBuilder().setContext(
                    getActivity()).setProcessName(pErrorText).setErrorCode(lErrorType);

            // A single-field destination search made before any start is resolved gets the "enter
            // start first" message instead of "no results".
            final boolean isHsmDepartures =
                    resolver.isSingleField() && !ConnectionSearch.isStartResolved() && (
                            resolver.getTarget() == 2);

            if (isHsmDepartures) {
                okMsg = getString(R.string.err_bitte_erst_start);
            }

            builder = builder.setMessage(okMsg);

            ErrorDialog.show(builder.build());
        } else {

            final List<Point> lRawList;

            // Target 1 reads the start results; any other target reads the destination results.
            if (resolver.getTarget() == 1) {
                lRawList = ConnectionSearch.getStartResults();
            } else {
                lRawList = ConnectionSearch.getZielResults();
            }

            // The size is taken from the raw list before setPoints copies it into points.
            int size = lRawList.size();

            final List<Point> lList = setPoints(lRawList);

            if (size == 0) {
                ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder().setContext(
                        getActivity()).setProcessName(pErrorText).setErrorCode(lErrorType).setMessage(
                        getString(R.string.err_keine_Ergebnisse)).build());
            } else if (size == 1) {
                final Point lPoint = lRawList.get(0);
                // A single result with non-blank text counts as resolved and opens the result; if
                // its text is only whitespace, it is listed for the user to pick.
                if (lPoint.getPointText().replaceAll("\\s+", "").length() != 0) {
                    openResultFragment();
                } else {
                    showPoints(lList);
                }
            } else {
                showPoints(lList);
            }
        }
        // Tracking runs in both branches with the process name and error type; the params are then
        // reset, so the next request starts empty.
        AnalyticsTracker.track(pErrorText, lErrorType, trackingParams);
        trackingParams = new AnalyticsParams.AnalyticsParamsBuilder().build();

    }

    @Override
    public void onPointsResolved(final Vector<Point> pList) {
        // Autocomplete results replace the stored points and get a fresh adapter; the error view
        // is shown only when that adapter is empty.
        final List<Point> lList = setPoints(pList);

        pointList.setAdapter(new PointAdapter(lList, this));
        hideProgress();

        int itemsInAdapter = pointList.getAdapter().getItemCount();
        errorView.setVisibility(itemsInAdapter == 0 ? View.VISIBLE : View.GONE);

        // Marks the idling resource idle again, pairing with setIdle(false) in afterTextChanged.
        IdlingContext idlingHost = getIdlingHost();
        if (idlingHost != null && idlingHost.getIdle() != null) {
            idlingHost.getIdle().setIdle(true);
        }

    }

    @Override
    public void onPointSelected(Point point) {

        // The current PV is put on the point before ConnectionSearch receives it.
        if (point != null) {
            point.setPV(ConnectionSearch.getPv());
        }
        // On the start side, a point that ConnectionSearch reports as resolved fills the fields
        // and may open the result; otherwise a full process request resolves it. The destination
        // branch does the same for the destination.
        if (resolver.getTarget() == 1) {
            ConnectionSearch.selectStart(point, resolver);
            if (ConnectionSearch.isStartResolved()) {
                point = fillFields(point);
                maybeOpenResult(point);
            } else {
                startSearchForPoint(fillFields(point));
            }
        } else {
            ConnectionSearch.selectZiel(point, resolver);
            if (ConnectionSearch.isZielResolved()) {
                point = fillFields(point);
                maybeOpenResult(point);
            } else {
                startSearchForPoint(fillFields(point));
            }
        }
    }

    /**
     * Subclasses supply the fragment that openResultFragment navigates to.
     */
    public abstract Fragment createResultFragment();

    public void openResultFragment() {

        super.navigateTo(createResultFragment());
    }

    /**
     * Replaces the stored points with a copy of the given list.
     *
     * @param pList List to copy
     * @return the new list of points
     */
    public final List<Point> setPoints(final List<Point> pList) {

        // The old vector is cleared before it is replaced, so a list returned by an earlier call,
        // for example one held by an adapter, becomes empty.
        points.clear();
        points = new Vector<>(pList);

        return points;
    }

    public final void showPoints(final List<Point> pList) {

        // Without the list view nothing is shown; the error view is hidden only for a non-empty
        // list.
        if (pointList != null) {
            if (!pList.isEmpty()) {
                errorView.setVisibility(View.GONE);
            }
        } else {
            LogHelper.logError(TAG, "finalizeList - m_list is null ");
            return;
        }

        // Needs an attached context; a new adapter is built on each call, and the next button is
        // visible only when it has no items.
        if (getContext() != null) {
            pointList.setAdapter(new PointAdapter(pList, this));
            weiterButton.setVisibility(pointList.getAdapter().
                    getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        inflater.inflate(de.norlalin.htd.android.lib.R.menu.main_menu_ortsaufl,
                menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base class sees the item first; only if it does not handle the item is the next
        // entry mapped to submitInput.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled && item.getItemId() == R.id.menu_item_Weiter) {
            submitInput();
            return true;
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        // The resolver from createResolver passes through HashUtils.lookup; its initial type and
        // point list seed the state that onResume later shows.
        resolver = HashUtils.lookup(createResolver());
        pointType = resolver.getInitialPointType();
        points = resolver.getInitialPoints();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.zweifeld_eingabe, container, false);
    }

    /**
     * Provide an appropriate instance of resolver in the derived
     * fragments to control the behavior of the AuskunftActivities.
     */
    public abstract ResolverStrategy createResolver();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ortInput = view.findViewById(R.id.inputOrt);
        hstInput = view.findViewById(R.id.inputHst);

        typeButton = view.findViewById(R.id.btnTypSelection);
        // The type and localize buttons are visible only when the resolver allows them.
        typeButton.setVisibility(resolver.isTypeSelectable() ? View.VISIBLE : View.GONE);
        typeButton.setOnClickListener(this);

        View localizeButton = view.findViewById(R.id.btnLocalize);
        localizeButton.setVisibility(resolver.isLocalizable() ? View.VISIBLE : View.GONE);
        localizeButton.setOnClickListener(this);

        weiterButton = (Button) findView(R.id.btn_OA_Weiter);
        weiterButton.setOnClickListener(this);

        pointList = view.findViewById(R.id.point_listview);
        pointList.setLayoutManager(new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false));

        progressView = findView(R.id.point_list_progress);
        errorView = findView(R.id.point_list_error_message);
    }

    @Override
    public void onClick(final View item) {

        final int id = item.getId();

        if (id == R.id.btnTypSelection) {

            // The cycle is 4 → 1 → 2 → 6 → 4 for combined resolvers and 4 → 1 → 2 → 4 otherwise.
            // Type 6 always returns to 4.
            // cycle through the point types
            int newType;
            int strId;
            // strId names the new type for the toast; e.g. from 4 the type becomes 1, and the
            // toast reads the input label followed by the address label.
            switch (pointType) {
                case 1:
                    newType = 2;
                    strId = R.string.lbl_poi;
                    break;
                case 2:
                    if (resolver.isCombinedType()) {
                        newType = 6;
                    } else {
                        newType = 4;
                    }
                    strId = resolver.isCombinedType() ? R.string.adr_hst_poi : R.string.lbl_haltestelle;
                    break;
                case 4:
                    newType = 1;
                    strId = R.string.lbl_adresse;
                    break;
                case 6:
                    newType = 4;
                    strId = R.string.lbl_haltestelle;
                    break;
                // Any type without a case, such as 3, falls back to stop type 4.
                default:
                    newType = 4;
                    strId = R.string.lbl_haltestelle;
                    break;
            }

            String type = getString(R.string.lbl_input) + " " + getString(
                    strId);
            // The toast appears only when the stop field already has text.
            if (hstInput.getText().toString().length() != 0) {
                Toast.makeText(getActivity(), type, Toast.LENGTH_SHORT).show();
            }

            // The current point takes the new type with empty point text and is written back to
            // ConnectionSearch through storePoint.
            currentPoint.setTyp(newType);
            currentPoint.setPoint("");
            pointType = newType;
            hstInput.setHint(getHintForType(currentPoint.getTyp()));
            typeButton.setImageResource(currentPoint.getIcon());
            storePoint(currentPoint);

            // update result list too
            final HandyTicketDatabase db =
                    HandyTicketDatabase.getInstance(
                            getActivity());

            // The list is reloaded from the history database for the new type, with empty text
            // filters.
            showPoints(setPoints((List) db.getPoints(ConnectionSearch.getPv(), "", "", pointType,
                    ConnectionSearch.getSearchMode())));
        } else if (id == R.id.btnLocalize) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {

                ((LocationProvider) activity).requestLocation(
                        new LocationFetcher.LocationReceiver() {

                            @Override
                            public void onLocation(final Location pLocation) {
                                // A null location means no fix was obtained, so the location error
                                // dialog is shown.
                                if (pLocation == null) {
                                    ErrorDialog.showLocationError(getActivity());
                                } else {

                                    Point location = new Point(pLocation,
                                            ConnectionSearch.getPv());

                                    // HSM sources resolve the location through a full process
                                    // request; other sources store it directly as start or
                                    // destination and open the result.
                                    if (resolver.isHsmSource()) {
                                        startSearchForPoint(location);
                                    } else {
                                        if (resolver.getTarget() == 1) {
                                            ConnectionSearch.setStart(location);
                                            openResultFragment();
                                        } else {
                                            ConnectionSearch.setZiel(location);
                                            openResultFragment();
                                        }
                                    }

                                }

                            }
                        });

            }
        } else if (id == R.id.btn_OA_Weiter) {
            submitInput();
        }
    }

    @Override
    public boolean onKey(final View v,
                         final int keyCode,
                         final KeyEvent event) {

        boolean handled = false;

        // Only key-down events for enter or search count as handled; key-up events and other keys
        // pass through.
        if (((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) || (
                (event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_SEARCH))) {
            handled = true;
        }

        // In the stop field a search needs place text first; buildPointFromInput reads that text
        // from the place field.
        if (handled && (v.getId() == R.id.inputHst)) {
            Point point;

            point = buildPointFromInput();
            if (StringUtils.isNotEmpty(point.getOrtText())) {
                performSearch();
            } else {
                Toast.makeText(getActivity(), getString(
                        de.norlalin.htd.android.lib.R.string.err_bitte_erst_ort),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // In single-field mode the place field starts the search, and the built point's
        // getPointText is checked instead of its place text.
        if (resolver.isSingleField() && handled && v.getId() == R.id.inputOrt) {
            Point point = buildPointFromInput();

            if (StringUtils.isNotEmpty(point.getPointText())) {
                performSearch();
            } else {
                Toast.makeText(getActivity(), getString(
                        de.norlalin.htd.android.lib.R.string.err_feld_leer),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // True consumes the key event even when no search starts, e.g. enter in the place field
        // outside single-field mode.
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Getting the preference value
        final SharedPreferences pref = AppSettings.getPrefs();
        // The active KVP id, padded to width 5 by padIntWithZeros, prefixes the preference key of
        // the default place.
        final int kvpId = pref.getInt(
                "ACTIVE_KVP", 0);

        try {
            // SharedPreferences.getInt throws ClassCastException when the stored value is not an
            // int; the catch then falls back to 1000 ms.
            autocompleteDelay = pref.getInt("AUTOCOMPLETE_WAIT_TIME", 1000);
        } catch (Exception e) {
            autocompleteDelay = 1000;
        }
        // A point with empty place text gets the KVP's default place and is stored back through
        // storePoint.
        this.currentPoint = getPointByType(resolver.getTarget());
        if (StringUtils.isEmpty(this.currentPoint.getOrtText())) {
            currentPoint.setOrtText(
                    pref.getString(AppSettings.padIntWithZeros(kvpId, 5) + "_DEFAULT_LOC",
                            ""));
        }

        storePoint(currentPoint);

    }

    public final void storePoint(final Point pPoint) {


        // Target 1 writes the start point; any other target writes the destination.
        if (resolver.getTarget() == 1) {
            ConnectionSearch.setStart(pPoint);
        } else {
            ConnectionSearch.setZiel(pPoint);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // getSystemStatus may return null; only a present status is stopped.
        final SystemStatus status = getSystemStatus();
        if (status != null) {
            status.stop();
        }
    }

    public final String getHintForType(final int pType) {

        // The default hint covers types without a case, such as 3; type 6 uses a fixed string
        // resource instead of a resolver hint.
        String hint = resolver.getDefaultHint();

        switch (pType) {
            case 1:
                hint = resolver.getAdresseHint();
                break;
            case 2:
                hint = resolver.getPoiHint();

                break;
            case 6:
                hint = getString(R.string.adr_hst_poi);
                break;
            case 4:
                hint = resolver.getHaltestelleHint();
                break;
            default:
                break;
        }

        return hint;
    }

    public final Point getPointByType(final int pType) {

        Point point;

        // Called with the resolver target: 1 gives the start, 2 the destination, and any other
        // value a new empty point that is not stored.
        switch (pType) {
            case 1:
                point = ConnectionSearch.getStart();
                break;
            case 2:
                point = ConnectionSearch.getZiel();

                break;
            default:
                point = new Point();
                break;
        }

        return point;
    }

    @NonNull
    public final Point buildPointFromInput() {

        // The point from getPointByType is changed in place, not copied, and the typed texts are
        // written into it.
        Point storedPoint = getPointByType(resolver.getTarget());
        Point point = storedPoint;
        if (point == null) {
            point = new Point();
        }

        //don't check ort field since this may be invisible
        point.setOrtText(ortInput == null ? "" : ortInput.getText().toString());
        point.setPoint(hstInput.getText().toString());
        // A point taken from ConnectionSearch has its extId cleared; a newly created point skips
        // this.
        if (storedPoint != null) {
            point.setExtId(null);
        }

        // Combined type 6 leaves the point's own type as it was.
        if (pointType != 6) {
            point.setTyp(pointType);
        }

        return point;
    }

    @Override
    public void onActivityCreated(final Bundle icicle) {
        super.onActivityCreated(icicle);

        // Suchtyp merken
        ConnectionSearch.setSingleFieldSearch(resolver.isSingleField());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing or empty point is replaced: combined resolvers without type selection get type
        // 6, others get stop type 4, which also resets pointType.
        currentPoint = getPointByType(resolver.getTarget());

        if ((currentPoint == null) || currentPoint.isEmpty()) {
            if (resolver.isCombinedType() && !resolver.isTypeSelectable()) {
                currentPoint = new Point();
                currentPoint.setTyp(6);
            } else {
                currentPoint = new Point();
                pointType = 4;
                currentPoint.setTyp(4);
            }

        }

        // In single-field mode the stop field is hidden and the point text is shown in the place
        // field. The watchers of an earlier resume are removed first, so each field has one.
        ortInput.removeTextChangedListener(this);
        hstInput.removeTextChangedListener(this);
        if (resolver.isSingleField()) {
            this.hstInput.setVisibility(View.GONE);
            setOrtText(currentPoint.getPointText());
            ortInput.setHint(resolver.getOrtHint());
            ortInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            ortInput.setOnKeyListener(this);
            ortInput.addTextChangedListener(this);
        } else {
            setOrtText(currentPoint.getOrtText());
            ortInput.setHint(resolver.getOrtHint());
            ortInput.setOnKeyListener(this);
            ortInput.addTextChangedListener(this);

            hstInput.setHint(getHintForType(currentPoint.getTyp()));
            setHstText(currentPoint.getPoint());
            hstInput.setOnKeyListener(this);
            hstInput.addTextChangedListener(this);
            hstInput.setVisibility(View.VISIBLE);
        }

        typeButton.setImageResource(currentPoint.getIcon());

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // With no points yet, the history is loaded from the database; type 6 is used when
            // types are selectable, otherwise pointType.
            if (points.size() == 0) {
                final HandyTicketDatabase db =
                        HandyTicketDatabase.getInstance(activity);

                // Initiale History des ausgewählten Typs
                showPoints(setPoints((List) db.getPoints(
                        ConnectionSearch.getPv(),
                        "",
                        "",
                        resolver.isTypeSelectable() ? 6 : pointType,
                        ConnectionSearch.getSearchMode())));
            } else {
                showPoints(points);
            }

            // The header and the list's context menu are set only while an activity is attached.
            updateHeader(resolver.getHeader());
            registerForContextMenu(pointList);
        }

    }

    /**
     * In two-field mode the text is written with the watchers detached, and setOrtText and
     * setHstText also set the tag that afterTextChanged checks, so filling does not trigger a
     * search. If the point has no stop text, the typed stop text is copied into it instead.
     */
    public final Point fillFields(final Point p) {
        if (resolver.isSingleField()) {
            setOrtText(p.getPointText());
        } else {
            if (ortInput != null) {
                ortInput.removeTextChangedListener(this);
                setOrtText(p.getOrtText());
                ortInput.addTextChangedListener(this);
            }

            if (!StringUtils.isEmpty(p.getPoint())) {
                hstInput.removeTextChangedListener(this);
                setHstText(p.getPoint());
                hstInput.addTextChangedListener(this);
            } else {
                p.setPoint(hstInput.getText().toString());
            }
        }

        return p;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        LogHelper.logDebug(TAG, "afterTextChanged: " + editable);
        // Text equal to a field's tag was set by code and does not search; both tags are then
        // cleared, so the next user edit does. E.g. setOrtText("Ab") tags "Ab", and the following
        // callback only clears the tags.
        boolean search = editable != null &&
                !editable.toString()
                        .equals(ortInput.getTag()) &&
                !editable.toString()
                        .equals(hstInput.getTag());
        if (search) {
            // Any pending search is cancelled first, so only the last edit within the delay leads
            // to a search.
            cancelPendingSearch();

            IdlingContext idlingHost = getIdlingHost();
            if (idlingHost != null && idlingHost.getIdle() != null) {
                idlingHost.getIdle().setIdle(false);
            }


            // Only text of three or more characters schedules a search: "ab" just hides the
            // progress, while "abc" clears the old results for the target and posts searchRunnable
            // after autocompleteDelay ms.
            if (!StringUtils.isEmpty(editable.toString()) &&
                    editable.toString().length() >= 3) {
                resetSearchState();
                handler.postDelayed(searchRunnable, autocompleteDelay);
            } else {
                hideProgress();
            }

        } else {
            hstInput.setTag(null);
            ortInput.setTag(null);
        }
    }

    @Override
    public void onProgress(String message) {
        // The message is ignored; any progress report only shows the progress view.
        showResultsView();
    }

    @Override
    public void hideProgress() {
        // Shows the list and hides the spinner; the error view keeps its current visibility.
        super.hideProgress();
        pointList.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    public final void performSearch() {
        // isInputValid needs at least two characters; invalid input only hides the progress.
        if (isInputValid()) {
            onProgress("");

            Point point = buildPointFromInput();
            // The PV is put on the built point, and this fragment is passed to the task as the
            // listener for its results.
            point.setPV(ConnectionSearch.getPv());

            /*
             * Startet die Abfrage an der Ortsauflösung
			 */
            OrtsaufloesungTask task =
                    new OrtsaufloesungTask(this,
                            resolver.isHaltestellenMonitor(),
                            point,
                            this.getActiveKvp(),
                            getAuskunftssystemVerantwortlicher());

            task.execute((Void[]) null);
        } else {
            hideProgress();
        }
    }

    /**
     * Reads an int meta-data entry from the application manifest; a missing key, missing meta-data
     * or any lookup error returns 0.
     */
    public final int getAuskunftssystemVerantwortlicher() {
        try {
            Context ctx = AppContextHolder.getContext();
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle.containsKey("AuskunftssystemVerantwortlicher")) {
                return bundle.getInt("AuskunftssystemVerantwortlicher");
            }
        } catch (Exception ex) {
            LogHelper.logErrorException(TAG, "getASV: ", ex);
        }

        return 0;
    }

    /**
     * Single-field mode checks the point text, two-field mode the place text; empty input shows a
     * toast instead of searching.
     */
    public final void submitInput() {

        Point point;

        point = buildPointFromInput();
        if (resolver.isSingleField()) {
            if (StringUtils.isNotEmpty(point.getPointText())) {
                performSearch();
            } else {
                Toast.makeText(getActivity(), getString(
                        R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (StringUtils.isNotEmpty(point.getOrtText())) {
                performSearch();
            } else {
                Toast.makeText(getActivity(), getString(
                        R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Valid means the place field has at least two characters and, in two-field mode with a
     * required point, so does the stop field; e.g. place "Ab" with an empty stop is invalid unless
     * the point is optional.
     */
    public final boolean isInputValid() {
        boolean inputValid = ortInput.getText().length() > 1;
        if (!resolver.isSingleField() && !resolver.isPointOptional()) {
            inputValid = hstInput.getText().length() > 1 && inputValid;
        }

        return inputValid;
    }

    /**
     * Departure-monitor requests keep the point's own type; otherwise combined resolvers force 6
     * and type-selectable ones use pointType, e.g. pointType 2 gives 2.
     */
    public final int resolveType(Point pnt, boolean departureMonitor) {
        int type = pnt.getTyp();
        if (!departureMonitor) {
            if (resolver.isCombinedType()) {
                type = 6;
            } else if (resolver.isTypeSelectable()) {
                type = pointType;
            }
        }
        return type;
    }

    public final void maybeOpenResult(Point point) {
        // Opens the result only for non-blank point text; whitespace-only text stays on this
        // screen.
        if (point.getPointText().replaceAll("\\s+", "").length() != 0) {
            openResultFragment();
        }
    }

    /**
     * Removes only the first stored entry equal to ConnectionSearch's start point.
     */
    public void removeCurrentPoint() {
        Iterator<Point> it = points.iterator();
        while (it.hasNext()) {
            if (it.next().equals(ConnectionSearch.getStart())) {
                it.remove();
                break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * The tag marks this text as set by code, so afterTextChanged skips the search for it.
     */
    public final void setOrtText(final String text) {
        ortInput.setTag(text);
        ortInput.setText(text);
    }

    /**
     * Same tag rule as setOrtText, for the stop field.
     */
    public final void setHstText(final String text) {
        hstInput.setTag(text);
        hstInput.setText(text);
    }

    public final void resetSearchState() {
        // Clears the previous results of the side being edited; other target values clear nothing.
        switch (resolver.getTarget()) {
            case 1:
                ConnectionSearch.clearStartResults();
                break;
            case 2:
                ConnectionSearch.clearZielResults();
                break;
            default:
                break;
        }
    }

}
