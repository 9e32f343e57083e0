package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.Vehicle;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The vehicle of a leg as the information server sends it; a footpath carries its duration in
 * minutes.
 */
@Root(name = "fahrzeug", strict = false)
public class Fahrzeug extends Vehicle {

    @Attribute(name = "typeCode", required = false)
    public int typeCode;
    @Element(required = false)
    public String typeText;
    @Element(required = false)
    public String line;
    @Element(required = false)
    public String direction;
    @Element(required = false)
    public int duration;

    public Fahrzeug() {
        // needed for XML serialisation
    }

    @Override
    public int getTypeCode() {
        return typeCode;
    }

    @Override
    public String getTypeText() {
        return typeText == null ? "" : typeText;
    }

    @Override
    public String getLine() {
        return line;
    }

    @Override
    public String getDirection() {
        return direction;
    }

    public int getDuration() {
        return duration;
    }
}
