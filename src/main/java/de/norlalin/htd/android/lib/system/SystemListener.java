package de.norlalin.htd.android.lib.system;

/**
 * Implemented by the host activity: told whether a ticket is on display.
 */
public interface SystemListener {
    void setActive(boolean active);
}
