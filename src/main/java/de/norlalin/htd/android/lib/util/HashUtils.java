package de.norlalin.htd.android.lib.util;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.WeakHashMap;

/**
 * Hash codes from several values, and a pool that hands out one shared instance per equal value.
 */
public final class HashUtils {

    private static final WeakHashMap<Object, WeakReference<Object>> POOL = new WeakHashMap<Object, WeakReference<Object>>();

    private HashUtils() {
    }

    /**
     * Combines the hash codes of the values; null values count as 0.
     */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * Returns the pooled instance equal to value, or pools value itself when there is none yet.
     * The pool does not keep values alive.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T lookup(T value) {
        if (value == null) {
            return null;
        }
        WeakReference<Object> ref = POOL.get(value);
        Object pooled = ref == null ? null : ref.get();
        if (pooled == null) {
            POOL.put(value, new WeakReference<Object>(value));
            return value;
        }
        return (T) pooled;
    }
}
