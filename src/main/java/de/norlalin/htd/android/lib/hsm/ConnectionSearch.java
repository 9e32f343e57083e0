package de.norlalin.htd.android.lib.hsm;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.ausk.Route;
import de.norlalin.htd.android.lib.ausk.Verbindung;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.ResolverStrategy;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.auskunft.AuskunftProzessRequest;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.navigation.bundle.ticket.TicketBundle;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.vba.DisplayOptions;
import de.norlalin.htd.android.lib.vba.VbaSearchFragment;
import de.norlalin.htd.android.lib.xml.util.XmlReflectionPrinter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The state of the journey planner for the whole app: start and destination, the candidates the
 * server offered for them, the connections found and the one shown, and the routes of the
 * fare-level search. It builds the requests of these searches and reads their replies
 * (auskunftResponse, see stubs/server/PROTOCOL.md). Start and destination are never null.
 */
public final class ConnectionSearch {

    /**
     * Screen code of the search form (start, destination, search).
     */
    public static final int SCREEN_SEARCH = 10;

    public static Point start = new Point();
    public static Point ziel = new Point();
    public static boolean startResolved;
    public static boolean zielResolved;
    public static List<Point> startResults = new Vector<Point>();
    public static List<Point> zielResults = new Vector<Point>();
    public static List<Verbindung> connections = new ArrayList<Verbindung>();
    public static List<Route> routes = new ArrayList<Route>();
    public static int selectedIndex;
    /**
     * Token of the page of connections to fetch next, null for a new search.
     */
    public static String paging;
    public static boolean pagingEarlier;
    public static boolean searchPending;
    public static boolean limitedResults = true;
    public static boolean singleFieldSearch;
    public static String errorType = "";

    private ConnectionSearch() {
    }

    // ---------------- configuration ----------------

    /**
     * The journey planner's display options of the loaded tariff (its first vba entry), null
     * without a tariff or without journey planner.
     */
    public static DisplayOptions getSearchConfig() {
        return searchConfigOf(ProductConfig.getExisting());
    }

    private static DisplayOptions searchConfigOf(ProductConfig config) {
        DisplayOptions[] entries = config == null ? null : config.getVbaEntries();
        return entries == null || entries.length == 0 ? null : entries[0];
    }

    /**
     * The product variant the journey planner searches for; 0 without display options.
     */
    public static int getPv() {
        DisplayOptions config = getSearchConfig();
        return config == null ? 0 : config.pv;
    }

    public static void setSingleFieldSearch(boolean singleField) {
        singleFieldSearch = singleField;
    }

    /**
     * The usage under which points of this search are kept in the history: 1 journey planner
     * (two fields), 2 single-field search.
     */
    public static int getSearchMode() {
        return singleFieldSearch ? 2 : 1;
    }

    /**
     * Only the next request is sent with this flag; later ones are limited again.
     */
    public static void setLimitedResults(boolean limited) {
        limitedResults = limited;
    }

    // ---------------- start and destination ----------------

    public static Point getStart() {
        return start;
    }

    public static Point getZiel() {
        return ziel;
    }

    public static void setStart(Point point) {
        start = point == null ? new Point() : point;
        startResolved = isResolved(start, null);
    }

    public static void setZiel(Point point) {
        ziel = point == null ? new Point() : point;
        zielResolved = isResolved(ziel, null);
    }

    public static boolean isStartResolved() {
        return startResolved;
    }

    public static boolean isZielResolved() {
        return zielResolved;
    }

    /**
     * The point the user picked becomes the start; a resolved one goes into the history.
     */
    public static void selectStart(Point point, ResolverStrategy resolver) {
        setStart(point);
        startResolved = isResolved(start, resolver);
        if (startResolved) {
            remember(start);
        }
    }

    public static void selectZiel(Point point, ResolverStrategy resolver) {
        setZiel(point);
        zielResolved = isResolved(ziel, resolver);
        if (zielResolved) {
            remember(ziel);
        }
    }

    /**
     * A located point needs its coordinates; any other one the server's id, and a bare place
     * (type 5) counts only where the resolver makes the point optional.
     */
    public static boolean isResolved(Point point, ResolverStrategy resolver) {
        if (point.getTyp() == 3) {
            return point.getLocation() != null;
        }
        return StringUtils.isNotEmpty(point.getExtId())
                && (point.getTyp() != 5 || (resolver != null && resolver.isPointOptional()));
    }

    public static void remember(Point point) {
        if (point.getTyp() != 3) {
            point.usage = getSearchMode();
            HandyTicketDatabase.getInstance(AppContextHolder.getContext()).storePoint(point);
        }
    }

    public static List<Point> getStartResults() {
        return startResults;
    }

    public static List<Point> getZielResults() {
        return zielResults;
    }

    public static void clearStartResults() {
        startResults = new Vector<Point>();
    }

    public static void clearZielResults() {
        zielResults = new Vector<Point>();
    }

    // ---------------- connections ----------------

    public static List<Verbindung> getConnections() {
        return connections;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * The next search fetches the page of this token (Verbindung.getFrueher/getSpaeter).
     */
    public static void setPaging(String token) {
        paging = token;
        pagingEarlier = token != null && !connections.isEmpty() && token.equals(connections.get(0).getFrueher());
    }

    public static List<Route> getRoutes() {
        return routes;
    }

    public static void clearRoutes() {
        routes = new ArrayList<Route>();
    }

    // ---------------- requests ----------------

    /**
     * Request to resolve the point of the given parameters. For the destination the start is
     * sent along.
     */
    public static AuskunftProzessRequest prepareRequest(AuskunftParameters parameters) {
        AuskunftProzessRequest request = new AuskunftProzessRequest.Builder()
                .setType(parameters.sourceType)
                .setProductVariant(getPv())
                .setKvpId(AppSettings.getActiveKvp())
                .build();
        request.point = parameters.point;
        request.target = parameters.target;
        request.singleField = parameters.singleField;
        request.ortSource = parameters.ortSource;
        if (parameters.target == 2) {
            request.start = start;
        }
        request.limited = limitedResults;
        limitedResults = true;
        return request;
    }

    /**
     * Parameters of a connection search from start to destination departing now, with the
     * paging token set and the user's routing settings.
     */
    public static AuskunftParameters getSearchParams(Activity activity) {
        AuskunftParameters parameters = new AuskunftParameters.Builder().sourceType("vba").build();
        DisplayOptions config = searchConfigOf(ProductConfig.getInstance(activity));
        parameters.pv = config == null ? 0 : config.pv;
        parameters.time = Calendar.getInstance();
        parameters.paging = paging;
        parameters.maxTransfers = setting(AppSettings.getMaxTransfers(-1));
        parameters.walkingSpeed = setting(AppSettings.getWalkingSpeed(-1));
        parameters.routeType = setting(AppSettings.getSelectedRouteType(-1));
        return parameters;
    }

    private static Integer setting(int value) {
        return value < 0 ? null : value;
    }

    public static AuskunftProzessRequest buildRequest(AuskunftParameters parameters) {
        AuskunftProzessRequest request = new AuskunftProzessRequest.Builder()
                .setType(parameters.sourceType)
                .setProductVariant(parameters.pv)
                .setKvpId(AppSettings.getActiveKvp())
                .setDate(DateFormatter.formatDate(parameters.time))
                .setTime(DateFormatter.formatTime(parameters.time))
                .setDeparture(true)
                .build();
        request.start = start;
        request.ziel = ziel;
        request.paging = parameters.paging;
        request.maxTransfers = parameters.maxTransfers;
        request.walkingSpeed = parameters.walkingSpeed;
        request.routeType = parameters.routeType;
        request.limited = limitedResults;
        limitedResults = true;
        searchPending = true;
        return request;
    }

    /**
     * The payload of the fare-level search: the request written as XML.
     */
    public static String serialize(Object request) {
        return XmlReflectionPrinter.print(request);
    }

    // ---------------- replies ----------------

    /**
     * "" when the last reply was a success, else the error code of the reply or of its
     * auskunftResponse.
     */
    public static String getErrorType() {
        return errorType;
    }

    /**
     * Stores the reply of generic.AuskunftProzess, generic.HaltestellenMonitorProzess or
     * generic.PreisstufenAuskunftProzess. A new search replaces the connections; a paging reply
     * does so only when it brings connections, and then shows the one next to the old page.
     */
    public static void readResponse(String processName, Element root) {
        Element processes = AppState.child(root, "processes");
        Element process = processes == null ? null : AppState.child(processes, "process");
        Element reply = process == null ? null : AppState.child(process, "auskunftResponse");
        errorType = root.getAttribute("error");
        if (errorType.length() == 0 && reply != null) {
            errorType = reply.getAttribute("errorType");
        }

        if ("generic.PreisstufenAuskunftProzess".equals(processName)) {
            routes = reply == null ? new ArrayList<Route>() : read(reply, "route", Route.class);
            return;
        }

        Element startReply = reply == null ? null : AppState.child(reply, "start");
        if (startReply != null) {
            startResults = new Vector<Point>(read(startReply, "point", Point.class));
            if (startResults.size() == 1 && isResolved(startResults.get(0), null)) {
                selectStart(startResults.get(0), null);
            } else {
                startResolved = false;
            }
        }
        Element zielReply = reply == null ? null : AppState.child(reply, "ziel");
        if (zielReply != null) {
            zielResults = new Vector<Point>(read(zielReply, "point", Point.class));
            if (zielResults.size() == 1 && isResolved(zielResults.get(0), null)) {
                selectZiel(zielResults.get(0), null);
            } else {
                zielResolved = false;
            }
        }

        if (searchPending) {
            List<Verbindung> found = reply == null ? new ArrayList<Verbindung>() : read(reply, "verbindung", Verbindung.class);
            if (paging == null) {
                connections = found;
                selectedIndex = 0;
            } else if (!found.isEmpty()) {
                connections = found;
                selectedIndex = pagingEarlier ? found.size() - 1 : 0;
            }
            searchPending = false;
            paging = null;
        }
    }

    private static <T> List<T> read(Element parent, String name, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Element element : AppState.children(parent, name)) {
            T item = AppState.readXml(type, element);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    // ---------------- screens ----------------

    public static Fragment createFragment(int screenCode, Bundle args) {
        switch (screenCode) {
            case SCREEN_SEARCH:
                Fragment fragment = new VbaSearchFragment();
                fragment.setArguments(args);
                return fragment;
            default:
                return null;
        }
    }

    /**
     * Opens the product selection with a new ticket set up from the product parameters of the
     * connection shown.
     */
    public static void openProductSelection(Navigator navigator, boolean selectable, TicketBundle bundle) {
        if (selectedIndex < 0 || selectedIndex >= connections.size()) {
            return;
        }
        Ticket ticket = new Ticket();
        AppContext.setTicket(ticket);
        ticket.applyParameter(connections.get(selectedIndex).getProduktParameter(),
                getPv() > 0 ? String.valueOf(getPv()) : "", "", 1);
        Fragment fragment = new ProductSelectionFragment();
        fragment.setArguments(TicketBundle.toBundle(new TicketBundle.Builder()
                .setTicketData(ticket.serialize())
                .setFieldOrder(bundle.getFieldOrder())
                .setSelectable(selectable)
                .setTicketId(bundle.getTicketId())
                .build()));
        navigator.showFragment(fragment);
    }
}
