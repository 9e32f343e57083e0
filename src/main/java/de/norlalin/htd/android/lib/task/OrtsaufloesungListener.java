package de.norlalin.htd.android.lib.task;

import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.Vector;

/**
 * Receives the places and stops that OrtsaufloesungTask found for the typed text (empty when none
 * or on failure).
 */
public interface OrtsaufloesungListener {
    void onPointsResolved(Vector<Point> points);
}
