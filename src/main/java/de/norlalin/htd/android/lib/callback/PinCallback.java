package de.norlalin.htd.android.lib.callback;

/**
 * A PIN was entered.
 */
public interface PinCallback {
    void onPinEntered(String pin);
}
