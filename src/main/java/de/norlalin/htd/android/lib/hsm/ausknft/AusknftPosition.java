package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.util.ValueCodec;
import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class AusknftPosition extends XmlResponseBase {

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

    public AusknftPosition() {
    }

    public AusknftPosition(String value) {
        this.value = value;
    }

    public AusknftPosition(String value, Integer needFromTo) {
        this.value = value;
        this.needFromTo = needFromTo;
    }
}
