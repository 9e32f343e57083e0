/*
 * One text element of an information request, with an optional needFromTo attribute.
 * AuskunftProzessRequest.Builder.setQuery stores the typed text already encoded through
 * ValueCodec, so getValueDecoded gives that text back, as the analytics route does.
 */
package de.norlalin.htd.android.lib.hsm.auskunft;

import de.norlalin.htd.android.lib.util.ValueCodec;
import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class AuskunftPosition extends XmlResponseBase {

    /**
     * Both members are optional, so an element without text or attribute reads back with null
     * here.
     */
    @Text(required = false)
    public String value;

    @Attribute(name = "needFromTo", required = false)
    public Integer needFromTo;

    public String getValueDecoded() {
        return ValueCodec.decode(value);
    }

    public String getValueEncoded() {
        return ValueCodec.encode(value);
    }

    public Integer getNeedFromTo() {
        return needFromTo;
    }

    public AuskunftPosition() {
    }

    public AuskunftPosition(String value) {
        this.value = value;
    }

    public AuskunftPosition(String value, Integer needFromTo) {
        this.value = value;
        this.needFromTo = needFromTo;
    }
}
