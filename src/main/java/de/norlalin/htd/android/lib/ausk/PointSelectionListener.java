package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.dbobj.Point;

/**
 * Receives the taps on a row of the point list: the row itself picks the point, its edit button
 * copies the point into the input fields.
 */
public interface PointSelectionListener {

    void onPointSelected(Point point);

    void onPointEdit(Point point);
}
