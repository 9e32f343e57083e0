package de.norlalin.htd.android.lib.idling;

/**
 * Gives the idling flag that tests wait on; null while no test asked for it.
 */
public interface IdlingContext {
    IdlingFlag getIdle();
}
