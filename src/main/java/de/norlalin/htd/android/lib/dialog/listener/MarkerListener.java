package de.norlalin.htd.android.lib.dialog.listener;

/**
 * Marker interface without methods, used to mark implementing classes.
 */
public interface MarkerListener {
}
