/*
 * Shows the legs of the connection selected in ConnectionSearch's shared static state as a list,
 * and leads on to ticket purchase. Query results arrive through onProcessFinished. It rebuilds
 * items via refreshItems, which builds simple or detailed rows depending on the isDefaultVbaLayout
 * setting, and then binds them in updateViews with the matching adapter. The earlier/later buttons
 * shift the selected index. When the index leaves the loaded range, the fill methods clamp it, set
 * paging from the edge connection and start a new query, whose answer returns through the same
 * callback. The continue button may show notice dialogs, then opens product selection and requests
 * the mhp user status, whose reply can prompt for authorisation.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsTracker;
import de.norlalin.htd.android.lib.api.route.RouteUrlBuilder;
import de.norlalin.htd.android.lib.ausk.Fahrzeug;
import de.norlalin.htd.android.lib.ausk.Teilstrecke;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.MonheimDialogs;
import de.norlalin.htd.android.lib.dialog.listener.ActionListener;
import de.norlalin.htd.android.lib.dialog.listener.DualActionListener;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.hsm.auskunft.AuskunftProzessRequest;
import de.norlalin.htd.android.lib.kvp.KvpCodes;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.monheim.MonheimUserStatus;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.network.AuskunftProzessTask;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaHit;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ConnectivityUtil;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.ui.LogpayRegistrationFragment;
import de.norlalin.htd.android.payment.monheim.MonheimAuthFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment um die VBA-Verbindung (Positionen und Zeiten) anzuzeigen.
 */

public class VbaConnectionFragment extends BaseFragment2 implements
        NetworkCallback, AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener,
        View.OnClickListener,
        DualActionListener
{
    /**
     * Set by startAuskunftTask and handed to the tracker in onProcessFinished, which then replaces
     * it with empty parameters so one query's parameters are tracked only once.
     */
    public AnalyticsParams trackingParams;

    /**
     * Rows for the list, rebuilt by refreshItems and handed directly to the adapter created in
     * updateViews.
     */
    public ArrayList<ConnectionListItem> items = new ArrayList<>();

    /**
     * Assigned in updateViews; onItemClick reads its adapter, so it must not run before
     * updateViews.
     */
    public ListView listView = null;
    public Button continueButton = null;

    /**
     * Display options taken from the arguments in onStart (or the saved state in onCreate) and
     * passed to both adapters.
     */
    public DisplayOptions vbaConfig = null;

    /**
     * Static helper so the anonymous dialog listener in onProcessFinished can navigate on behalf
     * of this fragment.
     */
    public static void showFragment(VbaConnectionFragment frag, Fragment target) {
        frag.navigateTo(target);
    }

    @Override
    public void onProcessFinished(String processName)
    {
        // The mhp status reply only decides on the authorisation dialog; it does not rebuild the
        // list.
        if (processName.equals("mhp.GetMhpUserStatusProcess")) {
            final MonheimUserStatus mhpStatus = AppState.getMonheimUserStatus();

            // A null status shows nothing; the dialog only appears when a status exists and
            // reports no mhp connection.
            if (mhpStatus != null && !mhpStatus.getMhpConnected()) {
                MonheimDialogs.showAuthBeforePurchase(getContext(), new ActionListener() {
                    @Override
                    public void onAction() {
                        showFragment(VbaConnectionFragment.this,
                                MonheimAuthFragment.newInstance(mhpStatus.getMhpConnectUrl(), null));
                    }
                });
            }
        } else if (ConnectionSearch.getConnections().size() == 0) {

            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setErrorMessage(AppState.getErrorMessage())
                    .setMessage(getString(R.string.err_keine_Ergebnisse))
                    .build());
        } else {
            refreshItems();
            updateViews();
        }

        // Tracking runs for every process name, also for the mhp status reply and the replay in
        // onResume.
        AnalyticsTracker.track(processName, AppState.getErrorMessage(), trackingParams);
        trackingParams = new AnalyticsParams.AnalyticsParamsBuilder().build();
    }

    public final void requestMhpUserStatus() {
        // Skipped entirely when the mhp feature is off, so openTicketSelection then only opens
        // product selection.
        if (!AppState.getFeatureConfig().isMhpEnabled()) {
            return;
        }

        // Without stored database entries, no request is sent. The dialog gets this fragment as
        // its DualActionListener, so its two buttons lead to onPrimaryAction (login) or
        // onSecondaryAction (registration).
        if (!hasDatabaseEntries()) {
            MonheimDialogs.showNotAuthBeforePurchase(getContext(), this);
            return;
        }

        // The reply comes back through onProcessFinished under this same process name; the payload
        // wraps the device's kvp id in a selectedOrgId element.
        NetworkClient.send(new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("mhp.GetMhpUserStatusProcess")
                .setPayload("<selectedOrgId>" + DeviceInfo.getKvpId() + "</selectedOrgId>")
                .setPin(getStoredPin())
                .setIdlingListener(getIdlingHost())
                .build());
    }

    /**
     * Fill items to be displayed.
     */
    public final void fillSimpleItems()
    {
        items = new ArrayList<ConnectionListItem>();

        // The index may be out of range after the earlier/later buttons moved it one step past
        // either end of the loaded connections.
        int currentVerbindungIdx = ConnectionSearch.getSelectedIndex();
        List<?> connections = ConnectionSearch.getConnections();
        int connectionCount = connections.size();

        if (currentVerbindungIdx >= 0 && currentVerbindungIdx < connectionCount)
        {
            Verbindung connection = (Verbindung) ConnectionSearch.getConnections().get(currentVerbindungIdx);
            Iterator<Teilstrecke> itTs = connection.getTeilstrecken().iterator();
            while (itTs.hasNext())
            {
                Teilstrecke teilstrecke = itTs.next();
                Vehicle vehicle = teilstrecke.getVehicle();

                ConnectionListItem item = new ConnectionListItem();
                item.teilstrecke = teilstrecke;
                item.startName = teilstrecke.getStart().getPointText();
                item.startTimeReal = DateFormatter.formatTime(teilstrecke.getTimeStartReal());
                item.startDateReal = DateFormatter.formatDate(teilstrecke.getTimeStartReal());
                item.startTimePlan = DateFormatter.formatTime(teilstrecke.getTimeStartPlan());
                item.startDatePlan = DateFormatter.formatDate(teilstrecke.getTimeStartPlan());
                item.zielName = teilstrecke.getZiel().getPointText();
                item.zielTimeReal = DateFormatter.formatTime(teilstrecke.getTimeZielReal());
                item.zielTimePlan = DateFormatter.formatTime(teilstrecke.getTimeZielPlan());

                DateFormatter.formatDate(teilstrecke.getTimeZielReal());
                DateFormatter.formatDate(teilstrecke.getTimeZielPlan());

                // Type code -1 gets the duration and distance form, the same rule as in
                // buildDescription. E.g. a Fahrzeug with duration 5 and distance 0.3504 km gives
                // type text + " (5 " + minutes text + ", 350 m)".
                if (vehicle.getTypeCode() == -1)
                {
                    double distance = 0;
                    if (item.teilstrecke.getStart().getLocation() != null
                            && item.teilstrecke.getZiel().getLocation() != null)
                    {
                        distance = calculateDistance(teilstrecke);
                    }
                    // The opening parenthesis and duration are added only for a Fahrzeug; the
                    // distance part and closing parenthesis are appended in either case.
                    if (vehicle instanceof Fahrzeug)
                    {
                        item.description = vehicle.getTypeText() + " ("
                                + ((Fahrzeug) vehicle).getDuration() + " "
                                + getString(R.string.relZeit_Minuten);
                    }

                    if (distance > 0)
                    {
                        // Kilometres are turned into metres and truncated, not rounded: 0.3509 km
                        // becomes 350 m.
                        item.description += ", " + (int) (distance * 1000) + " m";
                    }
                    item.description += ")";
                } else
                {
                    item.description = vehicle.getTypeText();
                    
                }
                item.icon = vehicle.getIcon();
                item.line = vehicle.getLine();
                item.direction = vehicle.getDirection();
                item.infoText = teilstrecke.getInfoText();

                items.add(item);
            }
        } else
        {
            // An index below 0 means the user went before the first connection. Paging then uses
            // connection 0's earlier reference; otherwise it uses the last connection's later
            // reference. The list stays empty until the new query answers.
            if (currentVerbindungIdx < 0)
            {
                currentVerbindungIdx = 0;
                ConnectionSearch.setPaging(((Verbindung) ConnectionSearch.getConnections().get(currentVerbindungIdx)).getFrueher());
            } else
            {
                currentVerbindungIdx = connectionCount - 1;
                ConnectionSearch.setPaging(((Verbindung) ConnectionSearch.getConnections().get(currentVerbindungIdx)).getSpaeter());
            }
            ConnectionSearch.setSelectedIndex(currentVerbindungIdx);
            // The query's result returns through onProcessFinished, which fills the list again
            // from the clamped index.
            startAuskunftTask();
        }
    }

    /**
     * Unlike fillSimpleItems, this does not create a new list and appends to items, so it relies
     * on refreshItems having cleared it first.
     */
    public final void fillDetailedItems()
    {
        int currentVerbindungIdx = ConnectionSearch.getSelectedIndex();
        List<?> connections = ConnectionSearch.getConnections();
        int connectionCount = connections.size();

        if (currentVerbindungIdx >= 0 && currentVerbindungIdx < connectionCount)
        {
            Verbindung connection = (Verbindung) ConnectionSearch.getConnections().get(currentVerbindungIdx);
            Iterator<Teilstrecke> itTs = connection.getTeilstrecken().iterator();

            // Rows are first collected per leg in order: start (1), description (2), optional info
            // (3), one row per intermediate stop (15), end (4).
            ArrayList<ConnectionListItem> tempItems = new ArrayList<ConnectionListItem>();
            while (itTs.hasNext())
            {
                Teilstrecke teilstrecke = itTs.next();
                Vehicle vehicle = teilstrecke.getVehicle();


                ConnectionListItem itemstart = new ConnectionListItem(); // depart
                itemstart.teilstrecke = teilstrecke;
                itemstart.startName = teilstrecke.getStart().getPointText();
                itemstart.startTimeReal = DateFormatter.formatTime(teilstrecke.getTimeStartReal());
                itemstart.startDateReal = DateFormatter.formatDate(teilstrecke.getTimeStartReal());
                itemstart.startTimePlan = DateFormatter.formatTime(teilstrecke.getTimeStartPlan());
                itemstart.startDatePlan = DateFormatter.formatDate(teilstrecke.getTimeStartPlan());
                itemstart.rowType = 1;
                tempItems.add(itemstart);

                ConnectionListItem itemDesc = new ConnectionListItem(); // description of connection part
                itemDesc.teilstrecke = teilstrecke;
                itemDesc.line = vehicle.getLine();
                itemDesc.direction = vehicle.getDirection();
                itemDesc.typeCode = vehicle.getTypeCode();
                itemDesc.description = buildDescription(teilstrecke, vehicle);
                itemDesc.icon = vehicle.getIcon();
                itemDesc.rowType = 2;
                tempItems.add(itemDesc);

                ConnectionListItem itemInfo = new ConnectionListItem(); // infotext of connection part
                // The info row is added only for a non-empty info text, so a leg yields three rows
                // plus its stops when there is none.
                if (StringUtils.isNotEmpty(teilstrecke.getInfoText()))
                {
                    itemInfo.teilstrecke = teilstrecke;
                    itemInfo.infoText = teilstrecke.getInfoText();
                    itemInfo.rowType = 3;
                    tempItems.add(itemInfo);
                }

                // intermediate stops
                for (Point zwischenhalt : teilstrecke.getZwischenhalte())
                {
                    ConnectionListItem itemZwischenHalt = new ConnectionListItem();
                    itemZwischenHalt.teilstrecke = teilstrecke;
                    itemZwischenHalt.zielName = zwischenhalt.getPointText();
                    itemZwischenHalt.rowType = 15;
                    // indexOf returns the position of the first stop equal to this one, so stops
                    // that are equal by equals share that index.
                    itemZwischenHalt.index = teilstrecke.getZwischenhalte().indexOf(zwischenhalt);
                    // Missing actual or planned times leave the corresponding fields unset instead
                    // of formatting null.
                    if (zwischenhalt.getTimeStampIst() != null)
                    {
                        itemZwischenHalt.zielTimeReal = DateFormatter.formatTime(zwischenhalt.getTimeStampIst());
                        DateFormatter.formatDate(zwischenhalt.getTimeStampIst());
                    }
                    if (zwischenhalt.getTimeStampSoll() != null)
                    {
                        itemZwischenHalt.zielTimePlan = DateFormatter.formatTime(zwischenhalt.getTimeStampSoll());
                        DateFormatter.formatDate(zwischenhalt.getTimeStampSoll());
                    }
                    tempItems.add(itemZwischenHalt);
                }
                    ConnectionListItem itemZiel = new ConnectionListItem();
                    itemZiel.teilstrecke = teilstrecke;
                    itemZiel.zielName = teilstrecke.getZiel().getPointText();
                    itemZiel.zielTimeReal = DateFormatter.formatTime(teilstrecke.getTimeZielReal());
                    itemZiel.zielTimePlan = DateFormatter.formatTime(teilstrecke.getTimeZielPlan());

                    DateFormatter.formatDate(teilstrecke.getTimeZielReal());
                    DateFormatter.formatDate(teilstrecke.getTimeZielPlan());

                    itemZiel.rowType = 4;
                    tempItems.add(itemZiel);
            }

            // now we process all items and check for consecutive end rows (4) and start rows (1);
            // such two items will then be merged into a single end/start row (5).
            for (int i = 0; i < tempItems.size(); i++)
            {
                ConnectionListItem item = tempItems.get(i);
                if ((item.rowType == 4) && ((i + 1) < tempItems.size()) && 
                    (tempItems.get(i+1).rowType == 1))
                {
                    ConnectionListItem next = tempItems.get(i + 1);
                    item.rowType = 5;
                    item.startDateReal = next.startDateReal;
                    item.startTimeReal = next.startTimeReal;
                    item.startDatePlan = next.startDatePlan;
                    item.startTimePlan = next.startTimePlan;
                    item.startName = next.startName;
                    item.nextTeilstrecke = next.teilstrecke;
                    items.add(item);
                    // Skips the start row just folded into the merged row so it is not added
                    // again.
                    i++;
                } else
                {
                    items.add(item);
                }
            }

        } else
        {
            // Same clamping and paging as in fillSimpleItems: before the first connection pages
            // earlier from connection 0, past the last pages later from the last one.
            if (currentVerbindungIdx < 0)
            {
                currentVerbindungIdx = 0;
                ConnectionSearch.setPaging(((Verbindung) ConnectionSearch.getConnections().get(0)).getFrueher());
            } else
            {
                currentVerbindungIdx = connectionCount - 1;
                ConnectionSearch.setPaging(((Verbindung) ConnectionSearch.getConnections().get(currentVerbindungIdx)).getSpaeter());
            }
            ConnectionSearch.setSelectedIndex(currentVerbindungIdx);
            startAuskunftTask();
        }
    }

    public final void refreshItems()
    {
        // Clearing here is what keeps fillDetailedItems from appending to the previous rows.
        items.clear();

        if (AppSettings.isDefaultVbaLayout(getActivity())) {
            fillSimpleItems();
        }
        else {
            fillDetailedItems();
        }
    }

    public final void startAuskunftTask()
    {
        AsyncTask<String, Integer, Void> task = new AuskunftProzessTask(this, "generic.AuskunftProzess");
        // Search parameters come from ConnectionSearch's shared state, so the query repeats the
        // current search with whatever paging the fill methods set.
        AuskunftProzessRequest request = ConnectionSearch.buildRequest(ConnectionSearch.getSearchParams(getActivity()));

        // Falls back to empty parameters so that onProcessFinished always passes a non-null value to
        // the tracker.
        trackingParams = request.getTrackedParams() == null ? new AnalyticsParams.AnalyticsParamsBuilder().build() : request.getTrackedParams();

        // Only the first of the three task arguments carries data; the answer is delivered to this
        // fragment's onProcessFinished.
        task.execute(new String[]{request.toString(), null, null});
    }

    public final void updateViews()
    {
        this.listView = (ListView) findView(R.id.lv_verbindungen);

        // Assumes the selected index is in range; the fill methods clamp it before this runs after
        // refreshItems.
        Verbindung verbindung = (Verbindung) ConnectionSearch.getConnections().get(ConnectionSearch.getSelectedIndex());
        continueButton = (Button) findView(R.id.continue_btn);

        String text = verbindung.getTitle();

        // Ticket purchase is possible only when the connection carries product parameters;
        // otherwise the button is disabled and its listener removed.
        if (verbindung.getProduktParameter() == null)
        {
            continueButton.setOnClickListener(null);
            ((TextView) findView(R.id.text2)).setText(text);
            continueButton.setEnabled(false);
        } else
        {
            continueButton.setOnClickListener(this);
            ((TextView) findView(R.id.text2)).setText(text);
            continueButton.setEnabled(true);
        }

        // The adapter must match the row layout built by refreshItems. Both decisions read the
        // same isDefaultVbaLayout setting.
        if (AppSettings.isDefaultVbaLayout(getActivity())) {
            listView.setAdapter(new VbaVerbindungAdapter(getActivity(), items, vbaConfig));
        }
        else {
            listView.setAdapter(new VbaRowAdapter(getActivity(), items, vbaConfig));
        }

        // All clicks are handled by this fragment's onItemClick and onClick, which branch on the
        // row or view id.
        listView.setOnItemClickListener(this);

        findView(R.id.start_ziel).setOnClickListener(this);
        findView(R.id.btn_frueher).setOnClickListener(this);
        findView(R.id.btn_spaeter).setOnClickListener(this);
    }

    /**
     * Liest die Happy-Hour-Rabatthöhe aus.
     * 
     * @return Rabatthöhe, -1 wenn kein Happy Hour Ticket vorhanden ist.
     */
    public final int getHappyHourDiscount()
    {
        ProductConfig config = ProductConfig.getExisting();
        // Only the product in slot 2 of the current ticket, if any, is checked. The discount of the
        // first matching hit on screen 2 is returned.
        if (AppContext.getTicket() != null && "HappyHourTicket".equals(AppContext.getTicket().texts[2]) && config != null)
        {
            for (PsaHit hit : config.getScreen2Items())
            {
                if ("HappyHourTicket".equals(hit.getProductCode())) { return hit.getDiscount(); }
            }
        }
        return -1;
    }

    public final void openTicketSelection()
    {
        ConnectionSearch.openProductSelection((Navigator) getActivity(), false, TicketBundle.fromBundle(getArguments()));
        // The status reply arrives later in onProcessFinished and can then show the authorisation
        // dialog over the opened selection.
        requestMhpUserStatus();
    }

    @Override
    public void onPrimaryAction() {
        // After login, the flow continues to product selection with the next action "byname".
        navigateTo(LoginFragment.newInstance(new LoginBundle.LoginBundleBuilder().setTargetClass(ProductSelectionFragment.class).setNextAction("byname").build()));
    }

    @Override
    public void onSecondaryAction() {
        // Registration also continues to product selection afterwards.
        navigateTo(LogpayRegistrationFragment.newInstance(new RegistrationBundle.RegistrationBundleBuilder().setTargetClass(ProductSelectionFragment.class).build()));
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.start_ziel)
        {
            // The search screen gets this fragment's arguments.
            final Fragment newFrag = ConnectionSearch.createFragment(ConnectionSearch.SCREEN_SEARCH, getArguments());
            navigateTo(newFrag);
        }
        else if (id == R.id.continue_btn)
        {
            // The notice text comes from the product config. The key below is both the "do not
            // show again" setting and the flag checked here, so opting out skips the notice on
            // later clicks.
            String note = ProductConfig.getInstance(getActivity()).getTextBeforeBuyFromInfo();
            String doNotShowNoticeKey = "DO_NOT_SHOW_VBA_SOFORT";
            boolean doNotShowNotice = AppSettings.isFlagSet(doNotShowNoticeKey);

            // With an active kvp code, an empty note or the opt-out flag set, ticket selection
            // opens at once without any dialog.
            if (!KvpCodes.isCodeActive() && !StringUtils.isEmpty(note) && !doNotShowNotice) {
                int discount = getHappyHourDiscount();
                // Without a happy hour ticket, the notice with its "do not show again" key is
                // shown. Otherwise an info dialog keyed by discount appears, e.g. discount 20 uses
                // key "msg20". Both continue to ticket selection on confirm; the info dialog at once
                // when it is not shown.
                if (discount == -1) {
                    InfoDialogs.createInfoDialog(getActivity(), ProductConfig.getExistingMessageText(discount), note, doNotShowNoticeKey,
                            0, new NoOpDialogListener() {
                                @Override
                                public void onConfirm() {
                                    proceedToTicketSelection(VbaConnectionFragment.this);
                                }
                            });
                }
                else if (InfoDialogs.createInfoDialog(getActivity(), getString(R.string.title_Informations),
                            ProductConfig.getExistingMessageText(discount), "msg" + discount, new NoOpDialogListener() {
                                @Override
                                public void onConfirm() {
                                    proceedToTicketSelection(VbaConnectionFragment.this);
                                }
                            }) == null) {
                    // The message is empty or was opted out, so no dialog shows.
                    openTicketSelection();
                }
            } else {
                openTicketSelection();
            }
        } else if (id == R.id.btn_frueher)
        {
            // Stepping below 0 or past the last index is allowed here; refreshItems then clamps it
            // and loads more connections.
            ConnectionSearch.setSelectedIndex(ConnectionSearch.getSelectedIndex() - 1);
            refreshItems();
            updateViews();
        } else if (id == R.id.btn_spaeter)
        {
            ConnectionSearch.setSelectedIndex(ConnectionSearch.getSelectedIndex() + 1);
            refreshItems();
            updateViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored first, but onStart replaces it from the arguments on every start.
            vbaConfig = (DisplayOptions) savedInstanceState.getSerializable("keyVbaConfig");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain every view id that updateViews, onResume and onClick look up.
        return inflater.inflate(R.layout.screen_vba_verbindung, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ConnectionListItem item;
        // The adapter type tells which layout built the rows, since the simple and detailed
        // builders fill different fields.
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof VbaVerbindungAdapter)
            item = ((VbaVerbindungAdapter) adapter).getItem(position);
        else if (adapter instanceof VbaRowAdapter)
            item = ((VbaRowAdapter) adapter).getItem(position);
        else
            item = null;

        // Info text wins: a walking leg with info text shows the info dialog instead of the route.
        if ((item.infoText != null) && (item.infoText.length() != 0))
        {
            CommonDialogs.createInfoDialog(getActivity(), item.infoText);
        } else if (item.teilstrecke.getVehicle().getTypeCode() == -1)
        {
            // A route is opened only when both ends of the leg have a location, the same condition
            // used for the distance; otherwise the click does nothing.
            if (item.teilstrecke.getStart().getLocation() != null
                    && item.teilstrecke.getZiel().getLocation() != null)
            {
                if (ConnectivityUtil.isOnline(getContext())) {
                    // The route URL is opened by whatever activity handles ACTION_VIEW for it.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RouteUrlBuilder.buildUrl(item.teilstrecke)));
                    startActivity(intent);
                }
                else {
                    ErrorDialog.showNoConnection(getActivity());
                }
            }
        } else if (item.rowType == 2)
        {
            item.teilstrecke.showZwischenhalte(!item.teilstrecke.isShowZwischenhalte());
            ((VbaRowAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateHeader(getString(R.string.menu_VBA));

        // Start and destination come from the shared search state, not from the fragment's
        // arguments.
        Point start = ConnectionSearch.getStart();
        Point ziel = ConnectionSearch.getZiel();

        TextView tvStart = (TextView) findView(R.id.tv_Start);
        TextView tvZiel = (TextView) findView(R.id.tv_Ziel);
        tvStart.setText(start.getPointText());
        tvZiel.setText(ziel.getPointText());
        
        // bereits geladene Informationen wiederanzeigen
        onProcessFinished("generic.AuskunftProzess");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the same key that newInstance uses in the arguments.
        outState.putSerializable("keyVbaConfig", vbaConfig);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs after onCreate, so the arguments' options always replace any restored ones when
        // both exist.
        vbaConfig = (DisplayOptions) getArguments().getSerializable("keyVbaConfig");
    }

    /**
     * Static entry used by the anonymous dialog listeners in onClick to reach openTicketSelection.
     */
    public static void proceedToTicketSelection(VbaConnectionFragment frag) {
        frag.openTicketSelection();
    }

    /**
     * Liefert eine neue Instanz.
     * 
     * @param config Anzeigeoptionen der Verbindung
     * @return Fragment
     */ public static VbaConnectionFragment newInstance(DisplayOptions config)
    {
        // The key must match the one read in onStart and onCreate.
        Bundle arguments = new Bundle();

        arguments.putSerializable("keyVbaConfig", config);

        VbaConnectionFragment myFragment = new VbaConnectionFragment();
        myFragment.setArguments(arguments);

        return myFragment;
    }

    public final String buildDescription(Teilstrecke teilstrecke, Vehicle vehicle)
    {
        StringBuffer sb = new StringBuffer();
        // E.g. a walking Fahrzeug with duration 4 and distance 0.2 km gives type text + " (4 " +
        // minutes text + ", 200 m)". Any other type code gives the type text alone.
        if (vehicle.getTypeCode() == -1)
        {
            double distance = 0;
            if (teilstrecke.getStart().getLocation() != null
                    && teilstrecke.getZiel().getLocation() != null)
            {
                distance = calculateDistance(teilstrecke);
            }
            sb.append(vehicle.getTypeText());
            if (vehicle instanceof Fahrzeug)
            {
                sb.append(" (");
                sb.append(((Fahrzeug) vehicle).getDuration());
                sb.append(" ");
                sb.append(getString(R.string.relZeit_Minuten));
            }
            if (distance > 0)
            {
                sb.append(", ");
                sb.append((int) (distance * 1000));
                sb.append(" m");
            }
            // Appended for every type code -1 leg, even when no parenthesis was opened because the
            // vehicle is not a Fahrzeug.
            sb.append(")");
        }else{
            sb.append(vehicle.getTypeText());
        }
        return sb.toString();
    }

    /**
     * Distance in kilometres between the start and end of the leg; both must have a location.
     */
    public final double calculateDistance(Teilstrecke teilstrecke) {
        // Divides distanceTo's result by 1000; callers multiply by 1000 again and truncate to
        // whole metres.
        return teilstrecke.getStart().getLocation().distanceTo(teilstrecke.getZiel().getLocation()) / 1000.0;
    }

    @Override
    public String getScreenName()
    {
        // Fixed name handed out through the overridden base method.
        return "VBAVerbindung";
    }
}
