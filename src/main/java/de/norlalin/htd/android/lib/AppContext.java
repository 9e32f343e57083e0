package de.norlalin.htd.android.lib;

import android.content.Context;

import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.util.ProductConfig;

import java.util.Calendar;

/**
 * The app-wide state of the purchase in progress: the ticket being configured, the loaded tariff
 * and which favourite or stored ticket it started from.
 */
public final class AppContext {

    private static Ticket ticket;
    private static ProductConfig productConfig;
    /**
     * The stored ticket whose steps the user may choose again, or null.
     */
    public static Long selectedId;
    /**
     * The favourite the current ticket was loaded from, or null.
     */
    public static Long favoriteId;

    private AppContext() {
    }

    public static Ticket getTicket() {
        return ticket;
    }

    /**
     * null drops the current ticket.
     */
    public static void setTicket(Ticket newTicket) {
        ticket = newTicket;
    }

    /**
     * The tariff loaded last, or the one ProductConfig loads now.
     */
    public static ProductConfig getProductConfig(Context context) {
        return productConfig != null ? productConfig : ProductConfig.getInstance(context);
    }

    public static void setProductConfig(ProductConfig config) {
        productConfig = config;
    }

    /**
     * Whether a product's field order leaves the user at least one step to choose.
     */
    public static boolean isFieldOrderSelectable(int[] fieldOrder) {
        return fieldOrder != null && fieldOrder.length > 0;
    }

    public static void setSelectedId(Long id) {
        selectedId = id;
    }

    public static void setFavoriteId(Long id) {
        favoriteId = id;
    }

    /**
     * Sets the current ticket's validity start (slot 6, epoch milliseconds).
     */
    public static void setValidFrom(Calendar validFrom) {
        ticket.paramBits[6] = validFrom.getTimeInMillis();
    }
}
