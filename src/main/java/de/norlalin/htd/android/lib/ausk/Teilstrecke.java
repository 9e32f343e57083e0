package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.Vehicle;
import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One leg of a connection: from start to ziel with one vehicle. The planned and actual times are
 * those of its start and ziel points (datumZeitSoll, datumZeit); the actual ones are known only
 * with realtime information (echtzeit).
 */
@Root(name = "teilstrecke", strict = false)
public class Teilstrecke {

    @Element(required = false)
    public Point start;
    @Element(required = false)
    public Point ziel;
    @Element(name = "fahrzeug", required = false)
    public Fahrzeug fahrzeug;
    @Element(required = false)
    public boolean echtzeit;
    @Element(required = false)
    public String infoText;
    @ElementList(name = "zwischenhalte", entry = "point", required = false)
    public List<Point> zwischenhalte;

    /**
     * Whether the detailed list shows the intermediate stops; toggled by the user.
     */
    public boolean showZwischenhalte;

    public Teilstrecke() {
        // needed for XML serialisation
    }

    public Vehicle getVehicle() {
        if (fahrzeug == null) {
            fahrzeug = new Fahrzeug();
        }
        return fahrzeug;
    }

    public Point getStart() {
        if (start == null) {
            start = new Point();
        }
        return start;
    }

    public Point getZiel() {
        if (ziel == null) {
            ziel = new Point();
        }
        return ziel;
    }

    public Calendar getTimeStartPlan() {
        return getStart().getTimeStampSoll();
    }

    public Calendar getTimeStartReal() {
        return getStart().getTimeStampIst();
    }

    public Calendar getTimeZielPlan() {
        return getZiel().getTimeStampSoll();
    }

    public Calendar getTimeZielReal() {
        return getZiel().getTimeStampIst();
    }

    public boolean isEchtzeitauskunft() {
        return echtzeit;
    }

    public String getInfoText() {
        return infoText;
    }

    public List<Point> getZwischenhalte() {
        if (zwischenhalte == null) {
            zwischenhalte = new ArrayList<Point>();
        }
        return zwischenhalte;
    }

    public boolean isShowZwischenhalte() {
        return showZwischenhalte;
    }

    public void showZwischenhalte(boolean show) {
        showZwischenhalte = show;
    }
}
