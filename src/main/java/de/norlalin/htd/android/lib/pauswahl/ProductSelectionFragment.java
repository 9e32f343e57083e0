/*
 * Shows the list of ticket products to buy and sends the user on to the next purchase step for the
 * product they tap. The list comes from the product configuration, is narrowed by any ticket
 * passed in the arguments, and may start with a topseller entry and carry a subscription header
 * row. Taps lead to the next ticket screen, to a location-based topseller lookup, or to a server
 * entitlement check for the YoungTicketPLUS product. Every network reply returns through
 * onProcessFinished and is told apart by process name. The products list, the shared AppContext
 * ticket and the snapshot restored on back navigation are the state these methods share.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.MhpStatusFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.EntitlementStatusDialog;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.MonheimDialogs;
import de.norlalin.htd.android.lib.dialog.listener.ActionListener;
import de.norlalin.htd.android.lib.dialog.listener.DualActionListener;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.kvp.KvpCodes;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationProvider;
import de.norlalin.htd.android.lib.login.LoginFragment;
import de.norlalin.htd.android.lib.monheim.MonheimUserStatus;
import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.network.AuskunftProzessTask;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.pauswahl.adapter.ProductAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaFragmentFactory;
import de.norlalin.htd.android.lib.pauswahl.obj.PsaHit;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.obj.TopSeller;
import de.norlalin.htd.android.lib.system.BackNavigator;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ConfirmDialog;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.SessionStore;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.ui.LogpayRegistrationFragment;
import de.norlalin.htd.android.payment.monheim.MonheimAuthFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Acts as list click listener, network callback and dialog listener at once, so replies and dialog
 * button presses for this screen all come back here.
 */
public class ProductSelectionFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, NetworkCallback, DualActionListener, ActionListener {

    /**
     * Also returned as the screen name.
     */
    private static final String TAG = "ProduktAuswahl";
    /**
     * Assigned in onCreateView; every method that touches the list needs the view to exist.
     */
    public ListView listView = null;
    /**
     * Replaced by a new Vector on each loadProducts call; when the topseller entry exists it sits
     * at index 0.
     */
    public List<PsaHit> products = new Vector<>();
    /**
     * Set by addTopsellerEntry and read when the topseller reply arrives, so loadProducts must
     * have run before that reply is handled.
     */
    public List<TopSeller> topsellers = null;
    /**
     * Read from the app configuration in onCreate, before any list is built.
     */
    public boolean showTopsellers = false;
    public boolean hasTopsellerEntry = false;
    /**
     * Copy of the ticket from the arguments, taken before any product narrows it; logBackPressed
     * puts it back into AppContext. It stays null when no ticket data was passed.
     */
    public Ticket ticketBeforeSelection;

    /**
     * Inflates a single text row labelled for subscriptions and adds it as a list header, which
     * shifts every product's list position by one; onItemClick undoes that shift.
     */
    public final void addAbonementHeader() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(R.layout.menu_row_text_only, null);
        ((TextView) v.findViewById(R.id.txt_title)).setText(R.string.lbl_abonement);
        listView.addHeaderView(v);
    }

    public final void checkMhpStatus() {
        // Only runs while MHP is active. Logged-in users get a status request, answered in
        // onProcessFinished; others get a dialog whose buttons call onPrimaryAction or
        // onSecondaryAction.
        if (AppState.getFeatureConfig().isMhpEnabled()) {
            // Having database entries is what counts as being logged in here; the payload carries
            // the KVP id as the selected organisation.
            if (hasDatabaseEntries()) {
                    NetworkClient.send(new Request.RequestBuilder()
                          .setConnection(ProductSelectionFragment.this)
                          .setProcessName("mhp.GetMhpUserStatusProcess")
                          .setPayload("<selectedOrgId>" + DeviceInfo.getKvpId() + "</selectedOrgId>")
                          .setPin(getStoredPin())
                          .setIdlingListener(getIdlingHost())
                          .build());
            } else {
                MonheimDialogs.showNotAuthBeforePurchase(getContext(), this);
            }
        }
    }

    /**
     * Rebuilds the products and sets a fresh adapter on every call, which happens from onResume
     * and from onAction after the tariff dialog.
     */
    public final void showProductList() {
        loadProducts();
        ProductAdapter adapter = new ProductAdapter<>(getActivity(), products, R.layout.menu_row);
        listView.setAdapter(adapter);

        // The header count check keeps repeated calls from stacking a second subscription header
        // on the list.
        if (KvpCodes.is44Active() && AppConfig.getInstance(getContext()).isAbonementEnabled()
                && listView.getHeaderViewsCount() == 0) {
            addAbonementHeader();
        }

        // Any stored registration message is shown each time the list is built, as long as it is
        // not blank.
        String regMsg = AppSettings.getStoredRegistration(getActivity());
        if (!StringUtils.isBlank(regMsg)) {
            InfoDialogs.showInfoMessage(getActivity(), regMsg);
        }
    }

    /**
     * Linear search by product code; returns the first match's index in products (topseller entry
     * included), or -1 when the product is absent.
     */
    public final int findYoungTicketIndex() {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getProductCode().equals("YoungTicketPLUS")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the XML fragment for the entitlement requests, e.g.
     * "<kvp>K</kvp><user>L</user><ticketType>YoungTicketPLUS</ticketType>", where L is the stored
     * REG_MOB value or an empty string if none is stored.
     */
    @NonNull
    public static String buildYoungTicketRequest() {
        SharedPreferences pref = AppSettings.getPrefs();
        String login = pref.getString("REG_MOB", "");

        StringBuilder payload = new StringBuilder();
        payload.append("<kvp>").append(DeviceInfo.getKvpId()).append("</kvp>");
        payload.append("<user>").append(login).append("</user>");
        payload.append("<ticketType>").append("YoungTicketPLUS").append("</ticketType>");
        return payload.toString();
    }

    /**
     * Fills products in three possible ways: filtered by a passed ticket, picked by a passed field
     * order, or all screen-2 items of the product configuration.
     */
    public void loadProducts() {
        ProductConfig ci = AppContext.getProductConfig(getActivity());
        products = new Vector<>();
        // Called first so the topseller entry, if any, lands at index 0, where selectProduct and
        // onItemClick expect it.
        addTopsellerEntry(ci, products);
        // 1. get arguments and check for tickets
        String ticketdata = null;
        int[] selected = null;
        Bundle arguments = getArguments();
        // Default bundle for a fragment opened without arguments; it still feeds
        // selectedTicket.loadFromBundle below.
        TicketBundle bundle = new TicketBundle.Builder().build();
        if (arguments != null) {
            bundle = TicketBundle.fromBundle(arguments);
            selected = bundle.getFieldOrder();
            ticketdata = bundle.getTicketData();
        }
        List<PsaHit> items = ci.getScreen2Items();
        // 2. filter tickets and load products
        if (ticketdata != null) {
            Set<Long> shownPayTarifs = new HashSet<>();
            Ticket selectedTicket = new Ticket();
            selectedTicket.loadFromBundle(bundle);
            ticketBeforeSelection = selectedTicket.copy();
            for (PsaHit hit : items) {
                boolean valid = (selectedTicket.paramBits[1] & hit.getParamBits()[1]) != 0;
                // When no code is active, the check on bits[2] replaces the result of the bits[1]
                // check instead of adding to it.
                if (!KvpCodes.isCodeActive()) {
                    valid = (selectedTicket.paramBits[2] & hit.getParamBits()[2]) != 0;
                }
                if (valid) {
                    // Only the first valid product per bits[2] value is shown. Two products
                    // sharing that value keep their order in items, and the later one is dropped.
                    Long tarif = hit.getParamBits()[2];
                    if (!shownPayTarifs.contains(tarif)) {
                        products.add(hit);
                        shownPayTarifs.add(tarif);
                    }
                }
            }
        } else {
            if (selected == null) {
                products.addAll(items);
            } else {
                // Field order entries are 1-based positions in items: {3, 1} adds items[2] and
                // then items[0].
                for (int tmNumber : selected) {
                    products.add(items.get(tmNumber - 1));
                }
            }
        }
    }

    /**
     * Asks the server to delete the YoungTicketPLUS entitlement; onProcessFinished reports success
     * with an info dialog.
     */
    public final void deleteEntitlement() {
        final String payload = buildYoungTicketRequest();

        // These entitlement requests send the session PIN in the organisation id field.
        String orgId = DeviceInfo.getPin();
        NetworkClient
                .send(new Request.RequestBuilder()
                        .setConnection(ProductSelectionFragment.this)
                        .setProcessName("web.DeleteEntitlementProcess")
                        .setPayload(payload)
                        .setPin(orgId)
                        .setIdlingListener(getIdlingHost())
                        .build());
    }

    /**
     * Blocking dialog: it cannot be dismissed by tapping outside, only by one of its two buttons.
     */
    public final void showGpsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = "GPS ist deaktiviert. F\u00fcr die Bestimmung Ihres Standortes wird GPS ben\u00f6tigt. Wollen Sie es aktivieren?";
        builder.setMessage(message).setCancelable(false).setPositiveButton("Einstellungen",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the system location settings screen through the standard settings
                        // intent action.
                        startActivity(new Intent(action));
                    }
                });
        builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks the hosting activity for a position and, on success, starts the topseller query for it.
     */
    public final void requestLocation() {
        FragmentActivity parent = getActivity();
        if (parent != null) {
            // The hosting activity must implement LocationProvider, or this cast throws a
            // ClassCastException.
            LocationProvider provider = (LocationProvider) parent;
            provider.requestLocation(new LocationFetcher.LocationReceiver() {
                @Override
                public void onLocation(Location location) {
                    // A null location ends the flow with an error dialog; no topseller query is
                    // sent.
                    if (location == null) {
                        ErrorDialog.showLocationError(getActivity());
                    } else {
                        LogHelper.logInfo(TAG, new Point(location, ConnectionSearch.getPv()).toString());
                        loadTopsellers(location);
                    }
                }
            });
        } else {
            showGpsDialog();
        }
    }

    /**
     * Either starts the topseller lookup, when the topseller entry at index 0 is tapped, or builds
     * the ticket bundle for the tapped product and opens the next purchase screen. position
     * indexes products, with any header offset already removed.
     */
    public final void selectProduct(int position) {
        if (hasTopsellerEntry && position == 0) {
            requestLocation();
        } else {
            String ticketdata = null;
            PsaHit entry = products.get(position);
            int[] fieldOrder = entry.getFieldOrder();
            Bundle arguments = getArguments();
            if (arguments != null) {
                ticketdata = TicketBundle.fromBundle(arguments).getTicketData();
            }
            TicketBundle.Builder b = new TicketBundle.Builder();
            // Reads the ticket id passed in the arguments, so the next screen can reuse it when
            // the field order is selectable.
            Long id = TicketBundle.fromBundle(getArguments()).getTicketId();
            Ticket ticket = AppContext.getTicket();
            // Two ways to build the ticket: narrow the passed ticket to this product, or start a
            // fresh ticket from the product's own values.
            if (ticketdata != null) {
                // start with the loaded ticket data
                ticket.loadFromString(ticketdata);
                // Keeps only the bits[2] values that the product also allows. Example: 0b1011 &
                // 0b0010 leaves 0b0010.
                ticket.paramBits[2] &= entry.getParamBits()[2];
                if (KvpCodes.inCodes(DeviceInfo.getKvpId())) {
                    ticket.setFieldOrder(fieldOrder);
                }
                boolean fieldOrderSelectable = AppContext.isFieldOrderSelectable(fieldOrder);
                // The selected id is stored and passed on only for selectable field orders;
                // otherwise the bundle gets a null ticket id.
                if (fieldOrderSelectable) {
                    AppContext.setSelectedId(id);
                }
                b.setFieldOrder(ticket.getFieldOrder()).setTicketData(ticket.serialize())
                        .setSelectable(fieldOrderSelectable).setTicketId(fieldOrderSelectable ? id : null);
            } else {
                // start with a fresh ticket
                AppContext.setTicket(new Ticket());
                ticket = AppContext.getTicket();
                ticket.setFieldOrder(fieldOrder);
                ticket.setRegion(entry.getRegion());
                // Copies all six parameter bit fields, indexes 0 to 5, from the product into the
                // new ticket.
                for (int param = 0; param <= 5; param++) {
                    ticket.paramBits[param] = entry.getParamBits()[param];
                }
                int[] fo = new int[fieldOrder.length - 1];
                // cut off the first number if the ticket already has that parameter
                if (ticket.hasParam(fieldOrder[0])) {
                    for (int i = 0; i < fieldOrder.length - 1; i++) {
                        fo[i] = fieldOrder[i+1];
                    }
                    fieldOrder = fo;
                }
                boolean fieldOrderSelectable = AppContext.isFieldOrderSelectable(fieldOrder);
                if (fieldOrderSelectable) {
                    AppContext.setSelectedId(id);
                }
                b.setFieldOrder(fieldOrder).setTicketData(ticket.serialize())
                        .setSelectable(fieldOrderSelectable).setTicketId(fieldOrderSelectable ? id : null);
            }
            // Shows the product's configured info text before navigating; the next screen is
            // chosen by PsaFragmentFactory from the built bundle.
            InfoDialogs.createInfoDialog(getActivity(), getString(R.string.title_Informations), ProductConfig.getExistingMessageText(entry.getMessageId()));
            TicketBundle built = b.build();
            navigateTo(PsaFragmentFactory.create(TicketBundle.toBundle(built), null));
        }
    }

    /**
     * Primary button of the not-logged-in dialog: opens login, which is given this class as target
     * and "byname" as next action.
     */
    @Override
    public void onPrimaryAction() {
        Fragment nextScreen = LoginFragment.newInstance(new LoginBundle.LoginBundleBuilder()
                .setTargetClass(ProductSelectionFragment.class)
                .setNextAction("byname").build());
        navigateTo(nextScreen);
    }

    /**
     * Secondary button: opens LogPay registration, which is given this class as target.
     */
    @Override
    public void onSecondaryAction() {
        Fragment nextScreen = LogpayRegistrationFragment.newInstance(new RegistrationBundle.RegistrationBundleBuilder()
                .setTargetClass(ProductSelectionFragment.class)
                .build());
        navigateTo(nextScreen);
    }

    /*
     * Nachfolgend die Standard-Implementierung für die Lifecycle-
     * Methoden der Activities / Fragments
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the list is built, because addTopsellerEntry reads showTopsellers.
        showTopsellers = AppConfig.getInstance(getContext()).isTopsellersEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = view.findViewById(R.id.main_listview);
        // This fragment handles taps itself through onItemClick.
        listView.setOnItemClickListener(this);
        return view;
    }

    /**
     * Routes a tap to one of three paths: the subscription header, the YoungTicketPLUS entitlement
     * check, or plain product selection.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View view, int itemPos, long id) {
        LogHelper.logInfo(TAG, "position: " + itemPos);

        // Header views take list positions too. With the subscription header, position 0 is the
        // header, and every other position is reduced by one to index products.
        if (listView.getHeaderViewsCount() > 0) {
            if (itemPos == 0) {
                if (hasDatabaseEntries()) {
                    // Logged-in users go straight to navigation target 660. Everyone else is sent
                    // to login with the "abo" next action and a PIN hint.
                    getNavigator().navigateTo(660);
                } else {
                    Fragment nextScreen = LoginFragment.newInstance(new LoginBundle.LoginBundleBuilder().setMessage(getString(R.string.msg_login_with_pin)).setNextAction("abo").build());
                    navigateTo(nextScreen);
                }
                return;
            }
            itemPos -= 1;
        }

        // This product needs an entitlement check on the server first; the reply is handled in
        // onProcessFinished and handleEntitlementStatus.
        if (products.get(itemPos).getProductCode().equals("YoungTicketPLUS")) {

            if (hasDatabaseEntries()) {
                final String payload = buildYoungTicketRequest();
                String orgId = DeviceInfo.getPin();
                NetworkClient.send(new Request.RequestBuilder()
                        .setConnection(this)
                        .setProcessName("web.GetEntitlementStatusProcess")
                        .setPayload(payload)
                        .setPin(orgId)
                        .setIdlingListener(getIdlingHost())
                        .build());
            } else {
                // The entitlement check needs a login, so users without one only get an info
                // dialog.
                CommonDialogs.showLoginRequiredInfo(getContext());
            }

        } else {
            selectProduct(itemPos);
        }
    }

    /**
     * Unregisters this fragment from back handling while paused; onResume registers it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // unregister the back listener
        BackNavigator navigator = getSystemHost();
        if (navigator != null) {
            navigator.clearActiveFragment();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        BackNavigator navigator = getSystemHost();
        if (navigator != null) {
            navigator.setActiveFragment(this);
        }

        updateHeader(getString(R.string.menu_TicketErwerb));

        // Tariff structure versions up to 5.4 show the list right away. Examples: 5.3 and 4.9 go
        // straight to the list, while 5.5 and 6.0 go through the stored product version check
        // below.
        int[] tsv = AppSettings.getTarifStrukturVersion(getActivity());
        if ((tsv[0] <= 5) && ((tsv[0] != 5 || tsv[1] <= 4))) {
            showProductList();
        } else {
            SharedPreferences pref = AppSettings.getPrefs();

            // aktive TM-Version noch leer?
            String strActTmVersion = pref.getString("ACTIVE_TM_VERSION", "");
            int lastMvb = pref.getInt("ACTIVE_KVP", -1);

            // TM-Version holen
            ProductConfig ci = ProductConfig.getInstance(getActivity());
            // On the first run no version is stored yet. The current one is saved synchronously
            // with commit and the list is shown without further checks.
            if (strActTmVersion.equals("")) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("ACTIVE_TM_VERSION", ci.getVersion());
                editor.commit();
                showProductList();
            } else {
                // TM-Version ungleich?
                if (ci.getVersion().compareTo(strActTmVersion) != 0) {
                    try {
                        String[] savedParts = strActTmVersion.split("\\.");
                        // Both versions must have at least three dot-separated numeric parts.
                        // Otherwise the parse throws, and the catch below skips the favourites
                        // step.
                        int[] savedTmVersion = {Integer.parseInt(savedParts[0]), Integer.parseInt(savedParts[1]), Integer.parseInt(savedParts[2])};
                        String[] newParts = ci.getVersion().split("\\.");
                        int[] newTmVersion = {Integer.parseInt(newParts[0]), Integer.parseInt(newParts[1]), Integer.parseInt(newParts[2])};

                        // Favourites of the last KVP are deleted, and a notice is stored, only
                        // when the saved version is higher in the first part or, with an equal
                        // first part, in the second. Example: saved 3.2.0 against new 3.1.5
                        // deletes them; the third part is ignored.
                        if (savedTmVersion[0] > newTmVersion[0]
                                || ((newTmVersion[0] == savedTmVersion[0]) && (savedTmVersion[1] > newTmVersion[1]))) {
                            // alte Version ist höher: Favoriten löschen
                            HandyTicketDatabase.getInstance(getActivity()).deleteFavoritesForKvp(lastMvb);
                            HandyTicketDatabase.getInstance(getActivity()).insertMitteilung(new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false));
                        }
                    } catch (Exception e) {
                        // unparsable version: keep the favourites
                    }

                    // The stored tariff of the last KVP is deleted on every version change,
                    // whether or not favourites were kept.
                    HandyTicketDatabase.getInstance(getActivity()).deleteTarif(lastMvb, false);

                    // This fragment is given to the dialog as listener, and its onAction builds
                    // the product list; the list is not shown directly on this path.
                    new ConfirmDialog(getActivity(), this).show(lastMvb);
                } else {
                    showProductList();
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the MHP status check once for each view creation, after the view exists.
        checkMhpStatus();
    }

    @Override
    public void logBackPressed() {
        super.logBackPressed();
        // Puts back the ticket as it was before any product narrowed it, then leaves this screen
        // by popping the back stack.
        AppContext.setTicket(ticketBeforeSelection);
        getFragmentManager().popBackStack();
    }

    /**
     * The task runs under the process name that onProcessFinished matches to handle the topseller
     * reply; only the first of the three task arguments is filled.
     */
    public final void loadTopsellers(Location location) {
        LogHelper.logInfo(TAG, "call loadTopsellerWithLocation: " + location);
        new AuskunftProzessTask(this, "generic.GisServiceProcess")
                .execute(new String[] {buildTopsellerQuery(location), null, null });
    }

    /**
     * Fills the placeholders of a fixed query template. Example: KVP 7, latitude 51.2 and
     * longitude 6.9 give kvpId="7" lat="51.2" lon="6.9". The KVP is -1 when none is stored.
     */
    public final String buildTopsellerQuery(Location location) {
        SharedPreferences pref = AppSettings.getPrefs();
        final String template = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";
        String kvp = String.valueOf(pref.getInt("ACTIVE_KVP", -1));
        String pv = String.valueOf(ConnectionSearch.getPv());
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());
        return template.replace("$KVP$", kvp).replace("$PV$", pv).replace("$LATITUDE$", lat).replace("$LONGITUDE$", lon);
    }

    /**
     * Single entry point for replies to every request this screen sends, including the topseller
     * task.
     */
    @Override
    public void onProcessFinished(String requestName) {
        LogHelper.logInfo(TAG, "onDataAvailable(" + requestName + ")");
        String error = AppState.getErrorCode();

        // Any stored error code produces the same error dialog with the timeout message, whatever
        // the process was, and no reply handling follows.
        if (StringUtils.isNotBlank(error)) {

            ErrorDialogModel dialog = new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(requestName)
                    .setErrorCode(error)
                    .setMessage(getString(R.string.msg_Timeout)).build();
            ErrorDialog.show(dialog);
        } else {

            if (requestName.equals("web.DeleteEntitlementProcess")) {

                CommonDialogs.createInfoDialog(getActivity(), getString(R.string.ent_delete_success));

            } else if (requestName.equals("web.GetEntitlementStatusProcess")) {

                String entStatus = AppState.getEntitlementStatus();
                boolean inEntWhitelist = AppState.isInEntitlementWhitelist();

                // A blank status is ignored, so the user sees nothing and stays on the list.
                if (StringUtils.isNotBlank(entStatus)) {

                    handleEntitlementStatus(entStatus, inEntWhitelist);

                }

            } else if (requestName.equals("mhp.GetMhpUserStatusProcess")) {

                MonheimUserStatus status = AppState.getMonheimUserStatus();
                // Only a known, unconnected MHP status prompts the user; a null status or a
                // connected user gets no dialog.
                if (status != null && !status.getMhpConnected()) {

                    MonheimDialogs.showAuthBeforePurchase(getContext(), new ActionListener() {
                        @Override
                        public void onAction() {
                            // status is captured by the listener, so the connect URL is read when
                            // the user confirms the dialog.
                            Fragment next = MonheimAuthFragment.newInstance(status.getMhpConnectUrl(), null);
                            ProductSelectionFragment.this.navigateTo(next);
                        }
                    });

                }

            } else if (requestName.equals("generic.GisServiceProcess")) {

                // Keeps every configured topseller that matches a location result by area and
                // quality.
                List<SessionStore> gisResults = AppState.getGisResults();
                List<TopSeller> result = new ArrayList<>();
                for (TopSeller ts : topsellers) {
                    for (SessionStore s : gisResults) {
                        LogHelper.logInfo(TAG, ts.toString());
                        LogHelper.logInfo(TAG, s.toString());
                        // Area and quality are 1-based and turned into a single bit. Example: area
                        // 3 gives 1<<2 = 4, and that topseller must have exactly 4 in bits[1], not
                        // just an overlapping bit.
                        long area = (1L<<(int)(s.getArea() - 1));
                        long qual = (1L<<(int)(s.getQuality() - 1));
                        LogHelper.logInfo(TAG, "(Shifted) Area: " + area + " / Qual: " + qual);
                        if (ts.getParamBits()[1] == area && ts.getParamBits()[5] == qual) {
                            boolean found = false;
                            // Avoids adding a topseller twice when several location results match
                            // it; order of first match is kept.
                            for (TopSeller tSeller : result) {
                                if (ts.getId() == tSeller.getId()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (result.size() == 0 || !found) {
                                result.add(ts);
                            }
                        }
                    }
                }
                // With matches the topseller screen opens; with none the user gets an info dialog
                // and stays on the list.
                if (result.size() > 0) {
                    navigateTo(new TopsellerFragment(result));
                } else {
                    CommonDialogs.createInfoDialog(getActivity(), "Es sind leider keine Topseller an deinem Standort verf\u00fcgbar.");
                }
            }
        }
    }

    /**
     * Turns the server's entitlement status into either the product selection or a dialog about
     * the entitlement. Every path that selects the product depends on YoungTicketPLUS being in
     * products.
     */
    public final void handleEntitlementStatus(String entStatus, boolean inEntWhitelist) {
        switch (entStatus) {
            case "ACTIVE":
                selectProduct(findYoungTicketIndex());
                break;

            case "AWAITING":
                // Pending entitlement: the dialog gets no listener, so nothing follows it.
                EntitlementStatusDialog.show(getContext(), entStatus, null);
                break;

            case "EXPIRED":
            case "REJECTED":
                // For expired or rejected entitlements the dialog action opens the MHP status
                // screen.
                EntitlementStatusDialog.show(getContext(), entStatus, new NoOpDialogListener() {
                    @Override
                    public void onAction() {
                        Fragment nextFrag = new MhpStatusFragment(false);
                        navigateTo(nextFrag);
                    }
                });
                break;

            case "INCHECK":
                // The dialog's reset path asks for confirmation and then requests deletion of the
                // entitlement under review.
                EntitlementStatusDialog.show(getContext(), entStatus, new NoOpDialogListener() {
                    @Override
                    public void reset() {
                        EntitlementStatusDialog.showConfirm(getContext(), new NoOpDialogListener() {
                            @Override
                            public void onAction() {
                                deleteEntitlement();
                            }
                        });
                    }
                });
                break;

            case "EXPIRING":
                // An expiring entitlement can still be used through the action, while reset opens
                // the MHP status screen instead.
                EntitlementStatusDialog.show(getContext(), entStatus, new NoOpDialogListener() {
                    @Override
                    public void onAction() {
                        selectProduct(findYoungTicketIndex());
                    }

                    @Override
                    public void reset() {
                        Fragment nextFrag = new MhpStatusFragment(false);
                        navigateTo(nextFrag);
                    }
                });
                break;

            case "EXPIRINGANDINCHECK":
                // Combines the two cases above: the action buys as usual, and reset asks for
                // confirmation before deleting the entitlement.
                EntitlementStatusDialog.show(getContext(), entStatus, new NoOpDialogListener() {
                    @Override
                    public void onAction() {
                        selectProduct(findYoungTicketIndex());
                    }

                    @Override
                    public void reset() {
                        EntitlementStatusDialog.showConfirm(getContext(), new NoOpDialogListener() {
                            @Override
                            public void onAction() {
                                deleteEntitlement();
                            }
                        });
                    }
                });
                break;

            case "MISSING":
                // Missing entitlement goes straight to the MHP status screen, without a dialog.
                Fragment nextFrag = new MhpStatusFragment(true);
                navigateTo(nextFrag);
                break;

            default:
                // Unknown statuses allow purchase only for users the server put on the entitlement
                // whitelist.
                if (inEntWhitelist) {
                    selectProduct(findYoungTicketIndex());
                }
                break;
        }
    }

    /**
     * Stores the configured topsellers in any case, and adds the pseudo-entry only when there is
     * at least one topseller and the feature is enabled. The entry is a placeholder PsaHit with id
     * -1 and the topseller label, not a real product.
     */
    public final void addTopsellerEntry(ProductConfig ci, List<PsaHit> products) {
        topsellers = ci.getTopSellers();
        if (topsellers != null && topsellers.size() > 0 && showTopsellers) {
            PsaHit tsItem = new PsaHit(-1, getString(R.string.lbl_Topseller), null, null, 0, 0);
            tsItem.setIcon("ic_eintrag");
            products.add(tsItem);
            hasTopsellerEntry = true;
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    /**
     * Callback of the tariff update dialog started in onResume; it builds the product list that
     * was held back there.
     */
    @Override
    public void onAction() {
        showProductList();
    }
}
