package de.norlalin.htd.android.lib.callback;

/**
 * Remembers the "do not show again" choice of an info dialog.
 */
public interface InfoCallback {
    void saveProperty(String key);

    boolean isPropertySet(String key);
}
