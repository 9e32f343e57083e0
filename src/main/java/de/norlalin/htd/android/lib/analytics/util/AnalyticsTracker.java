package de.norlalin.htd.android.lib.analytics.util;

import java.util.LinkedHashMap;
import java.util.Map;

import de.norlalin.htd.android.lib.analytics.Analytics;
import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams;

/**
 * Short forms for the events the screens record.
 */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    public static void trackEvent(String event) {
        Analytics.getInstance().track(event);
    }

    /**
     * An event with the error text it ended with ("" on success) and the user it concerns.
     */
    public static void trackEvent(String event, String error, String user) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("error", error == null ? "" : error);
        values.put("user", user == null ? "" : user);
        Analytics.getInstance().track(event, values);
    }

    /**
     * The result of a server process: its name, its error text ("" on success) and the details
     * of the request.
     */
    public static void track(String process, String error, AnalyticsParams params) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("error", error == null ? "" : error);
        if (params != null) {
            values.putAll(params.values);
        }
        Analytics.getInstance().track(process, values);
    }

    public static void trackScreen(String screenName) {
        Analytics.getInstance().trackScreen(null, screenName);
    }

    /**
     * A payment method of the given type (e.g. "PAYPAL") was added.
     */
    public static void trackPaymentMethodAdded(String type) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("type", type);
        Analytics.getInstance().track("payment_method_added", values);
    }
}
