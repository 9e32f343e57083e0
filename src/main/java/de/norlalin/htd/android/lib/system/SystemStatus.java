package de.norlalin.htd.android.lib.system;

/**
 * Implemented by the host activity: stops the status work it runs for a screen (location updates).
 */
public interface SystemStatus {
    void stop();
}
