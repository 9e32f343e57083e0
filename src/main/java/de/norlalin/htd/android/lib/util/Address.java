/*
 * Holds the six text fields of a postal address, each starting as an empty string, and turns them
 * into an escaped <adress> XML fragment. The copy constructor, isEmpty, toXml, equals and hashCode
 * each walk the same six fields, so a new field has to be added to all five to stay consistent.
 */
package de.norlalin.htd.android.lib.util;

import androidx.core.util.ObjectsCompat;

/**
 * A postal address of the user (profile and registration data).
 */
public class Address implements Describable {

    public String city = "";
    public String postalCode = "";
    public String street = "";
    public String houseNr = "";
    public String addInfo = "";
    public String country = "";

    public Address() {
    }

    /**
     * Copies each field reference; because String is immutable, a later change to either object
     * does not affect the other.
     */
    public Address(Address other) {
        city = other.city;
        postalCode = other.postalCode;
        street = other.street;
        houseNr = other.houseNr;
        addInfo = other.addInfo;
        country = other.country;
    }

    /**
     * True when no field holds text.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(city) && StringUtils.isEmpty(postalCode) && StringUtils.isEmpty(street)
                && StringUtils.isEmpty(houseNr) && StringUtils.isEmpty(addInfo) && StringUtils.isEmpty(country);
    }

    /**
     * The <adress> element with the same child names ChangePersData reads; the text is escaped.
     * The flag is not used, as in PaymentInfo.toXml.
     */
    public String toXml(boolean app) {
        return "<adress>"
                + element("city", city)
                + element("postalCode", postalCode)
                + element("street", street)
                + element("houseNr", houseNr)
                + element("addInfo", addInfo)
                + element("country", country)
                + "</adress>";
    }

    private static String element(String name, String value) {
        // Escapes before building, so characters such as < or & in a street name stay text inside
        // the element instead of breaking the XML.
        return AppSettings.buildXmlElement(name, StringUtils.escapeXml(value), null, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Address that = (Address) o;
        // ObjectsCompat.equals lets a field a caller has set to null compare without throwing;
        // null matches only null.
        return ObjectsCompat.equals(city, that.city) && ObjectsCompat.equals(postalCode, that.postalCode)
                && ObjectsCompat.equals(street, that.street) && ObjectsCompat.equals(houseNr, that.houseNr)
                && ObjectsCompat.equals(addInfo, that.addInfo) && ObjectsCompat.equals(country, that.country);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal addresses always get the same hash.
        return HashUtils.hash(city, postalCode, street, houseNr, addInfo, country);
    }
}
