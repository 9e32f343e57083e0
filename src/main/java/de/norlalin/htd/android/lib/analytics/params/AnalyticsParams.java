/*
 * Collects request details under fixed keys such as "zone", "route" and "article_name" in a
 * builder, then freezes them into a read-only map. AnalyticsTracker.track merges that map into an
 * event. Each setter stores its value's toString under its key, in insertion order; null values
 * are skipped, so the key is absent rather than empty.
 */
package de.norlalin.htd.android.lib.analytics.params;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The details recorded with a tracked process (ticket zone, route, price ...), as name/value
 * pairs. Values that were not set are left out.
 */
public final class AnalyticsParams {

    public final Map<String, String> values;

    public AnalyticsParams(Map<String, String> values) {
        // The map is copied before wrapping, so later builder calls cannot change an object
        // already built; LinkedHashMap keeps the setter order.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<String, String>(values));
    }

    public static class AnalyticsParamsBuilder {
        public final Map<String, String> values = new LinkedHashMap<String, String>();

        /**
         * Every setter goes through here. A null value is skipped and leaves any earlier value for
         * that key; when a setter is called twice with non-null values, the last one wins. Price
         * becomes Double.toString, e.g. 2.5 gives "2.5".
         */
        private AnalyticsParamsBuilder put(String name, Object value) {
            if (value != null) {
                values.put(name, value.toString());
            }
            return this;
        }

        public AnalyticsParamsBuilder setZone(String zone) {
            return put("zone", zone);
        }

        public AnalyticsParamsBuilder setRoute(String route) {
            return put("route", route);
        }

        public AnalyticsParamsBuilder setPrice(Double price) {
            return put("price", price);
        }

        public AnalyticsParamsBuilder setCurrency(String currency) {
            return put("currency", currency);
        }

        public AnalyticsParamsBuilder setSelection(String selection) {
            return put("selection", selection);
        }

        public AnalyticsParamsBuilder setArticleName(String articleName) {
            return put("article_name", articleName);
        }

        public AnalyticsParamsBuilder setArticleKind(String articleKind) {
            return put("article_kind", articleKind);
        }

        /**
         * The builder stays usable after build, and each call returns an independent snapshot.
         */
        public AnalyticsParams build() {
            return new AnalyticsParams(values);
        }
    }
}
