/*
 * Lists the routes found for a start and destination pair, makes the chosen route into the
 * app-wide ticket and moves on to the product screen. onResume fills the start and destination
 * labels. If ConnectionSearch holds no routes, it starts a "generic.PreisstufenAuskunftProzess"
 * task from buildRequest. Otherwise it calls onProcessFinished directly, which turns each route
 * into a list row for showResults. onItemClick looks up the route by list position in the same
 * ConnectionSearch list, so row order must match route order. A route without a first hit goes
 * through a ConfirmDialog whose onAction leads to the same openNextScreen as a direct hit.
 */
package de.norlalin.htd.android.lib.psa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.listener.ActionListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.AuskunftProzessTask;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaHit;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaRequest;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ConfirmDialog;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OverviewFragment extends BaseFragment2 implements NetworkCallback, View.OnClickListener,
        AdapterView.OnItemClickListener, ActionListener {

    /**
     * Declared as AdapterView<ListAdapter> but always assigned a ListView found by id.
     */
    public AdapterView<ListAdapter> listView;
    public String start = "";
    public String destination = "";
    /**
     * One map per route with the keys "title" and "icon", in ConnectionSearch route order; it
     * stays null until a successful onProcessFinished, and showResults needs it set.
     */
    public ArrayList<HashMap<String, Object>> results;
    /**
     * Read from the "ACTIVE_KVP" preference, -1 when unset; buildRequest reads it again before
     * each request.
     */
    public int activeKvp;
    /**
     * Set in onItemClick before any dialog shows, because onAction reaches openNextScreen, which
     * reads it.
     */
    public Route selectedRoute;
    /**
     * Null after recreation through the no-arg constructor; onCreate then takes entry 0 of the
     * product config.
     */
    public PsaEntry listener = null;

    /**
     * Used when the screen is recreated: start and destination come back from the arguments.
     */
    public OverviewFragment() {
    }

    /**
     * Values are kept in the fields and also in the arguments, so an instance recreated without
     * them can read start and destination back in onCreate.
     */
    public OverviewFragment(String start, String destination, PsaEntry listener) {
        this.start = start;
        this.destination = destination;
        this.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putString("start", start);
        arguments.putString("destination", destination);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null listener marks the recreated case; this branch needs arguments to have been set.
        if (listener == null) {
            start = getArguments().getString("start");
            destination = getArguments().getString("destination");
            listener = ProductConfig.getInstance(getActivity()).getPsaEntry(0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView) findView(R.id.lv_vba_result);
        listView.setOnItemClickListener(this);
        View footer = findView(R.id.screen_vba_overview_footer);
        footer.setVisibility(View.GONE);

        // Read here for the ConfirmDialog in onItemClick, which may run before buildRequest.
        activeKvp = AppSettings.getPrefs().getInt("ACTIVE_KVP", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.screen_vba_overview, container, false);
    }

    public final void showResults() {

        // The list view is looked up again because this also runs from onProcessFinished. The adapter keys
        // "title" and "icon" must match the keys put into each row map in onProcessFinished.
        listView = (ListView) findView(R.id.lv_vba_result);
        listView.setOnItemClickListener(this);
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), results, R.layout.htd_psa_eintrag_mit_icon,
                new String[]{"title", "icon"}, new int[]{R.id.text1, R.id.imageView1});
        listView.setAdapter(adapter);

        // An empty result list shows the psa_empty text instead of an empty list.
        if (results.isEmpty()) {
            showEmpty();
        } else {
            showContent();
        }

        // The area title of the app-wide ticket's product, or of the first product without a ticket.
        updateHeader(ProductConfig.getInstance(getActivity()).getParamTitle(
                AppContext.getTicket() == null ? 0 : AppSettings.log2(AppContext.getTicket().paramBits[0]), 1));
    }

    /**
     * The result list, its progress indicator and its empty text share one place; one of them
     * shows at a time.
     */
    public void showProgress() {
        showOnly(R.id.psa_progress);
    }

    public void showEmpty() {
        showOnly(R.id.psa_empty);
    }

    public void showContent() {
        showOnly(R.id.lv_vba_result);
    }

    /**
     * For example, showOnly(R.id.psa_progress) makes the progress view VISIBLE and sets the list
     * and the empty text to GONE.
     */
    private void showOnly(int id) {
        for (int viewId : new int[]{R.id.lv_vba_result, R.id.psa_progress, R.id.psa_empty}) {
            findView(viewId).setVisibility(viewId == id ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes ConnectionSearch.getRoutes() directly, which works because
        // onProcessFinished built the rows in that same order.
        LogHelper.logInfo("PSAOverview", ConnectionSearch.getRoutes().get(position).getTitle());

        Route route = ConnectionSearch.getRoutes().get(position);

        // The probe ticket replaces the app-wide ticket first, so openNextScreen later works on
        // this ticket rather than an older one.
        Ticket probeTicket = new Ticket();
        AppContext.setTicket(probeTicket);

        // A false result means no first hit; the dialog is shown with the active KVP and the
        // route's pv value, and only its OK continues.
        boolean ersterTreffer = probeTicket.applyParameter(route.getProdParams(), route.getPv(), route.getVias(), 2);

        selectedRoute = route;
        if (!ersterTreffer) {
            ConfirmDialog wahl = new ConfirmDialog(getActivity(), this);
            wahl.show(activeKvp, route.getPv());
        } else {
            openNextScreen();
        }

    }

    // ---------------NetworkCallback--------------------------------------------
    @Override
    public void onProcessFinished(String process) {
        // Preisstufe ermitteln
        if (process.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
            // A non-empty error from AppState shows an error dialog and the empty view, and leaves
            // results as it was.
            String error = AppState.getErrorMessage();

            if (StringUtils.isNotEmpty(error)) {
                ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder().setContext(getActivity()).setProcessName(process)
                        .setErrorMessage(error).setMessage(getString(R.string.err_keine_PSA_Ergebnisse)).build());
                showEmpty();
            } else {
                LogHelper.logInfo("PSAOverview", "PSA done!");
                // The list is rebuilt on every call, so a replay from onResume does not add
                // duplicate rows; "" + getDetail() turns a null detail into the text "null".
                results = new ArrayList<>();
                for (Route route : ConnectionSearch.getRoutes()) {
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("title", "" + route.getDetail());
                    item.put("icon", R.drawable.ic_eintrag);
                    results.add(item);
                }
                showResults();
            }
        }
    }

    /**
     * Product variant comes from config item (0, 0) and the product id from the listener; count 4,
     * bits 4 and 2 transfers are fixed values sent with every request.
     */
    public final PsaRequest buildRequest() {
        int prodVariante = ProductConfig.getInstance(getActivity()).getItem(0, 0).variant;
        activeKvp = AppSettings.getPrefs().getInt("ACTIVE_KVP", -1);

        PsaRequest request = new PsaRequest();
        request.setKvpId(activeKvp);
        request.setProductVariant(prodVariante);
        request.setProductId(listener.getProductId());
        request.setPsaCount(4);
        request.setPsaBits(4);
        request.setFrom(start);
        request.setTo(destination);
        request.setTransfers(2);

        return request;
    }

    public final void startSearch(PsaRequest request) {
        // The answer comes back through onProcessFinished under the same process name.
        showProgress();
        // The request is serialized by ConnectionSearch and passed as the task's first argument
        // with two nulls.
        new AuskunftProzessTask(this, "generic.PreisstufenAuskunftProzess")
                .execute(ConnectionSearch.serialize(request), null, null);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * OK in the ConfirmDialog about an unmatched route goes on to the next screen.
     */
    @Override
    public void onAction() {
        openNextScreen();
    }

    /**
     * Re-applies the selected route's parameters to the app-wide ticket, which is the probe ticket
     * from onItemClick, before reading its filtered offers.
     */
    public void openNextScreen() {
        Ticket ticket = AppContext.getTicket();
        ticket.applyParameter(selectedRoute.getProdParams(), selectedRoute.getPv(), selectedRoute.getVias(), 2);

        List<PsaHit> hitList = ticket.getFilteredOffers();
        // Exactly one offer supplies its own field order; zero or several offers fall through to
        // the default order below.
        if (hitList.size() == 1) {
            AppContext.getTicket().setFieldOrder(hitList.get(0).getFieldOrder());
            LogHelper.logError("PSAOverview", "genau 1 treffer -> wurde gew\u00e4hlt");
        } else {
            LogHelper.logError("PSAOverview", "kein treffer -> standart");
            int[] ticketOrder;

            // With fromToFlag 0, texts 7 and 8 are blanked and field 9 is added to the order. Other
            // flags leave the texts and omit 9.
            if (ticket.fromToFlag == 0) {
                ticket.texts[7] = "";
                ticket.texts[8] = "";

                ticketOrder = new int[] { 1, 7, 8, 9, 2, 11, 3, 4, 5, 6 };
            } else {
                ticketOrder = new int[] { 1, 7, 8, 2, 11, 3, 4, 5, 6 };
            }
            AppContext.getTicket().setFieldOrder(ticketOrder);
        }

        // The next screen is chosen by the factory from a bundle carrying the ticket's field order
        // and serialized data.
        Fragment nextScreen = PsaFragmentFactory.create(TicketBundle.toBundle(new TicketBundle.Builder()
                .setFieldOrder(AppContext.getTicket().getFieldOrder()).setTicketData(AppContext.getTicket().serialize()).build()), null);

        // A product list (PsaResultFragment) is swapped for a new ProductSelectionFragment that
        // gets the same arguments bundle.
        if (nextScreen instanceof ProductSelectionFragment) {
            Bundle arguments = nextScreen.getArguments();
            nextScreen = new ProductSelectionFragment();
            nextScreen.setArguments(arguments);
        }

        navigateTo(nextScreen);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu title is shown first; showResults later replaces it with the area title.
        updateHeader(getString(R.string.menu_PSA));
        ((TextView) findView(R.id.tv_Start)).setText(start);
        ((TextView) findView(R.id.tv_Ziel)).setText(destination);

        // With routes already present, for example when coming back to this screen, no new request
        // is sent; the handler is replayed and still checks AppState's current error message.
        if (ConnectionSearch.getRoutes().size() == 0)
            startSearch(buildRequest());
        else
            onProcessFinished("generic.PreisstufenAuskunftProzess");
    }

    @Override
    public String getScreenName() {
        return "PSAOverview";
    }

}
