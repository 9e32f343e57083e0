package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One point of a resolvePointResponse: its type (1 address, 2 POI, 4 stop, 5 place), the server's
 * id, the place (field1), the stop, street or POI name (field2), the reference of the stop,
 * address, POI or place, and optionally its coordinates.
 */
@Root(name = "point", strict = false)
public class PointInfo extends XmlResponseBase {

    @Attribute(name = "type", required = false)
    public int type;
    @Attribute(name = "id", required = false)
    public String id;
    @Element(required = false)
    public String field1;
    @Element(required = false)
    public String field2;
    @Element(required = false)
    public String referenceId;
    @Element(required = false)
    public ResolvePointLocation location;

    public PointInfo() {
        // needed for XML serialisation
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getField1() {
        return field1;
    }

    public String getField2() {
        return field2;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public ResolvePointLocation getLocation() {
        return location;
    }
}
