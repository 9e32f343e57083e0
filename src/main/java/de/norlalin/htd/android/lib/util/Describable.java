package de.norlalin.htd.android.lib.util;

/**
 * Marks the data objects that are read from or written to the server's XML (profile,
 * registration and payment data, organisation config, messages).
 */
public interface Describable {
}
