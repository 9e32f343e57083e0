package de.norlalin.htd.android.lib.api.route;

import android.location.Location;

import de.norlalin.htd.android.lib.ausk.Teilstrecke;

import java.util.Locale;

/**
 * The web page of a walking route between the start and end of a footpath leg (both must have a
 * location), opened in the browser or a map app.
 */
public final class RouteUrlBuilder {

    public static final String ROUTE_URL = "https://www.openstreetmap.org/directions?engine=fossgis_osrm_foot&route=%s;%s";

    private RouteUrlBuilder() {
    }

    public static String buildUrl(Teilstrecke teilstrecke) {
        return String.format(Locale.US, ROUTE_URL, coordinates(teilstrecke.getStart().getLocation()),
                coordinates(teilstrecke.getZiel().getLocation()));
    }

    private static String coordinates(Location location) {
        return String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
    }
}
