package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The coordinates of a resolved point, "latitude,longitude".
 */
@Root(name = "location", strict = false)
public class ResolvePointLocation extends XmlResponseBase {

    @Element(required = false)
    public String gps;

    public ResolvePointLocation() {
        // needed for XML serialisation
    }

    public String getGps() {
        return gps;
    }
}
