package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One connection found by the journey planner: its legs, the product parameters of the ticket that
 * covers it (none: no ticket can be bought for it) and the paging tokens that fetch the
 * connections before and after it.
 */
@Root(name = "verbindung", strict = false)
public class Verbindung {

    @Element(required = false)
    public String title;
    @Element(required = false)
    public ProduktParameter produktParameter;
    @Element(required = false)
    public String frueher;
    @Element(required = false)
    public String spaeter;
    @ElementList(entry = "teilstrecke", inline = true, required = false)
    public List<Teilstrecke> teilstrecken;

    public Verbindung() {
        // needed for XML serialisation
    }

    public String getTitle() {
        return title;
    }

    public ProduktParameter getProduktParameter() {
        return produktParameter;
    }

    public String getFrueher() {
        return frueher;
    }

    public String getSpaeter() {
        return spaeter;
    }

    public List<Teilstrecke> getTeilstrecken() {
        if (teilstrecken == null) {
            teilstrecken = new ArrayList<Teilstrecke>();
        }
        return teilstrecken;
    }
}
