package de.norlalin.htd.android.lib.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders option maps for lists and spinners.
 */
public final class MapUtils {

    /**
     * The order in which control media are offered: ID card, passport, credit card, bank card,
     * photo identification.
     */
    public static final List<String> DEFAULT_ORDER = Arrays.asList(
            "KM_DPA", "KM_REISEPASS", "KM_KREDITKARTE", "KM_EC", "KM_FOTOIDENTIFICATION");

    private MapUtils() {
    }

    /**
     * The entries whose keys are listed in order come first, in that order; the others follow in
     * their own order.
     */
    public static Map<String, String> sortByOrder(Map<String, String> map, List<String> order) {
        Map<String, String> sorted = new LinkedHashMap<String, String>();
        for (String key : order) {
            if (map.containsKey(key)) {
                sorted.put(key, map.get(key));
            }
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!sorted.containsKey(entry.getKey())) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        return sorted;
    }
}
