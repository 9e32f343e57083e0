package de.norlalin.htd.android.lib.callback;

/**
 * The PIN change dialog was confirmed.
 */
public interface PinChangeCallback {
    void onPinChanged(String currentPin, String newPin);
}
