package de.norlalin.htd.android.lib.util;

/**
 * Told whether the device clock agrees with the trusted time.
 */
public interface TimeSyncListener {
    void onTimeSynced(boolean synced);
}
