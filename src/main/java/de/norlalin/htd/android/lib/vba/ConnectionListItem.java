package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.ausk.Teilstrecke;

/**
 * One row of the connection lists. The simple list has one row per leg; the detailed list has the
 * row types 1 departure, 2 vehicle, 3 info, 4 arrival, 5 change (arrival of teilstrecke and
 * departure of nextTeilstrecke) and 15 intermediate stop (the index-th of the leg). Times are
 * formatted; the real ones are set only with realtime information.
 */
public class ConnectionListItem {

    public Teilstrecke teilstrecke;
    public Teilstrecke nextTeilstrecke;
    public int rowType;
    public int index;

    public String startName;
    public String startTimeReal;
    public String startDateReal;
    public String startTimePlan;
    public String startDatePlan;
    public String zielName;
    public String zielTimeReal;
    public String zielTimePlan;

    /**
     * Vehicle text, for a footpath with duration and distance, e.g. "Fußweg (5 Minuten, 350 m)".
     */
    public String description;
    public String typeSuffix = "";
    public String line;
    public String direction;
    public int icon;
    public int typeCode;

    public String infoText;
    public boolean infoMultiline;
}
