package de.norlalin.htd.android.lib.hsm.auskunft;

import de.norlalin.htd.android.lib.analytics.params.AnalyticsParams;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.util.ValueCodec;
import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The payload of generic.AuskunftProzess and generic.HaltestellenMonitorProzess; toString() gives
 * its XML. Values that are not set are left out. type: "ort" place search, "hsm" stop monitor,
 * "vba" journey planner. A point resolution sends the point and its target (1 start, 2
 * destination), a connection search start, ziel, date, time and the paging token of the page
 * wanted; the fare-zone input sends the typed text as query (URL-encoded).
 */
@Root(name = "auskunftRequest")
public class AuskunftProzessRequest extends XmlResponseBase {

    @Attribute(required = false)
    public String type;
    @Attribute(required = false)
    public Integer pv;
    @Attribute(required = false)
    public Integer kvpId;
    @Attribute(required = false)
    public Integer target;
    @Attribute(required = false)
    public Boolean singleField;
    @Attribute(required = false)
    public Boolean ortSource;
    @Attribute(required = false)
    public Boolean limited;
    @Attribute(required = false)
    public Boolean departure;
    @Attribute(required = false)
    public Integer maxTransfers;
    @Attribute(required = false)
    public Integer walkingSpeed;
    @Attribute(required = false)
    public Integer routeType;
    @Element(required = false)
    public AuskunftPosition query;
    @Element(required = false)
    public Point point;
    @Element(required = false)
    public Point start;
    @Element(required = false)
    public Point ziel;
    @Element(required = false)
    public String date;
    @Element(required = false)
    public String time;
    @Element(required = false)
    public String paging;

    public AuskunftProzessRequest() {
        // needed for XML serialisation
    }

    /**
     * The route of the request for analytics: "start - ziel" of a search, else the text that is
     * resolved; null when there is none.
     */
    public AnalyticsParams getTrackedParams() {
        String route = null;
        if (start != null && ziel != null) {
            route = start.getPointText() + " - " + ziel.getPointText();
        } else if (point != null) {
            route = point.getPointText();
        } else if (query != null) {
            route = query.getValueDecoded();
        }
        return route == null ? null : new AnalyticsParams.AnalyticsParamsBuilder().setRoute(route).build();
    }

    public static class Builder {
        private final AuskunftProzessRequest request = new AuskunftProzessRequest();

        public Builder setType(String type) {
            request.type = type;
            return this;
        }

        public Builder setProductVariant(int pv) {
            request.pv = pv;
            return this;
        }

        public Builder setKvpId(int kvpId) {
            request.kvpId = kvpId;
            return this;
        }

        public Builder setQuery(String query) {
            request.query = new AuskunftPosition(ValueCodec.encode(query));
            return this;
        }

        public Builder setDate(String date) {
            request.date = date;
            return this;
        }

        public Builder setTime(String time) {
            request.time = time;
            return this;
        }

        public Builder setDeparture(boolean departure) {
            request.departure = departure;
            return this;
        }

        public AuskunftProzessRequest build() {
            return request;
        }
    }
}
