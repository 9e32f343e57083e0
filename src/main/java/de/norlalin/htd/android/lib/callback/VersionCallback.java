package de.norlalin.htd.android.lib.callback;

/**
 * Checks an entered PIN against the stored one.
 */
public interface VersionCallback {
    boolean matches(String pin);
}
