package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One result of the fare-level search (generic.PreisstufenAuskunftProzess): a way between two
 * zones with the product parameters and product variant of its ticket and the via text.
 */
@Root(name = "route", strict = false)
public class Route {

    @Element(required = false)
    public String title;
    @Element(required = false)
    public String detail;
    @Element(required = false)
    public ProduktParameter produktParameter;
    @Element(required = false)
    public String pv;
    @Element(required = false)
    public String vias;

    public Route() {
        // needed for XML serialisation
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public ProduktParameter getProdParams() {
        return produktParameter;
    }

    public String getPv() {
        return pv;
    }

    public String getVias() {
        return vias;
    }
}
