package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.ausk.ortsaufloesung.ResolverStrategy;
import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.Calendar;

/**
 * The values of one information request. A point resolution names the point, whether it becomes
 * the start (target 1) or the destination (2), the source ("ort" place search, "hsm" stop
 * monitor, "vba" journey planner) and the resolver's field layout. A connection search
 * (ConnectionSearch.getSearchParams) carries the departure time, product variant, paging token and
 * the user's routing settings instead; ConnectionSearch sets those.
 */
public class AuskunftParameters {

    public final String sourceType;
    public final Point point;
    public final int target;
    public final boolean singleField;
    public final boolean ortSource;

    public Calendar time;
    public int pv;
    public String paging;
    public Integer maxTransfers;
    public Integer walkingSpeed;
    public Integer routeType;

    public AuskunftParameters(Builder builder) {
        this.sourceType = builder.sourceType;
        this.point = builder.point;
        this.target = builder.target;
        this.singleField = builder.singleField;
        this.ortSource = builder.ortSource;
    }

    public static class Builder {
        public String sourceType = "vba";
        public Point point;
        public int target;
        public boolean singleField;
        public boolean ortSource;

        public Builder sourceType(String sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder point(Point point) {
            this.point = point;
            return this;
        }

        public Builder target(int target) {
            this.target = target;
            return this;
        }

        public Builder singleField(boolean singleField) {
            this.singleField = singleField;
            return this;
        }

        public Builder ortSource(boolean ortSource) {
            this.ortSource = ortSource;
            return this;
        }

        /**
         * The request takes no more of the resolver than the field layout set above.
         */
        public Builder resolver(ResolverStrategy resolver) {
            return this;
        }

        public AuskunftParameters build() {
            return new AuskunftParameters(this);
        }
    }
}
