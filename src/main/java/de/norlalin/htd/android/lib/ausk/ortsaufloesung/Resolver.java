/*
 * Supplies the journey planner's resolver settings to anything that works through a
 * ResolverStrategy. The header, target and five field hints are fixed at construction, and every
 * other answer is a constant. create takes each hint from the display options when it is non-empty
 * and falls back to the app's string resource otherwise, so a tariff can override some labels and
 * leave the rest at their defaults. The stop label is fetched once and serves both the second
 * field and the stop option.
 */
package de.norlalin.htd.android.lib.ausk.ortsaufloesung;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.vba.DisplayOptions;

import java.util.List;
import java.util.Vector;

/**
 * The journey planner's resolver: two fields (place, then stop, address or POI), the point type
 * selectable and the current location offered. The field hints are the labels of the tariff's
 * display options, or the app's own where the tariff has none.
 */
public class Resolver implements ResolverStrategy {

    public final String header;
    public final int target;
    public final String ortHint;
    public final String defaultHint;
    public final String haltestelleHint;
    public final String adresseHint;
    public final String poiHint;

    /**
     * Stores the values exactly as given, with no null or empty check, so callers other than
     * create must supply usable hints themselves.
     */
    public Resolver(String header, int target, String ortHint, String defaultHint, String haltestelleHint,
                    String adresseHint, String poiHint) {
        this.header = header;
        this.target = target;
        this.ortHint = ortHint;
        this.defaultHint = defaultHint;
        this.haltestelleHint = haltestelleHint;
        this.adresseHint = adresseHint;
        this.poiHint = poiHint;
    }

    /**
     * @param config display options of the journey planner, null when the tariff has none
     */
    public static Resolver create(Context context, String title, int target, DisplayOptions config) {
        // Read once because the stop label is the fallback for two hints, the second field and the
        // stop option.
        String stop = context.getString(R.string.lbl_haltestelle);
        // Without display options every hint comes from the app's resources, and the second field
        // and the stop option then show the same stop label.
        if (config == null) {
            return new Resolver(title, target, context.getString(R.string.lbl_ort), stop, stop,
                    context.getString(R.string.lbl_adresse), context.getString(R.string.lbl_poi));
        }
        // Each label falls back on its own: a tariff that gives only labelEF1 gets its own place
        // hint, while the other four hints use the app's labels.
        return new Resolver(title, target, or(config.labelEF1, context.getString(R.string.lbl_ort)),
                or(config.labelEF2, stop), or(config.labelRbHst, stop),
                or(config.labelRbAdr, context.getString(R.string.lbl_adresse)),
                or(config.labelRbPoi, context.getString(R.string.lbl_poi)));
    }

    /**
     * Whatever StringUtils.isEmpty rejects is replaced by the fallback, so a blank label in the
     * display options does not reach the field as a hint.
     */
    private static String or(String label, String fallback) {
        return StringUtils.isEmpty(label) ? fallback : label;
    }

    @Override
    public int getTarget() {
        return target;
    }

    @Override
    public String getHeader() {
        return header;
    }

    @Override
    public boolean isHaltestellenMonitor() {
        return false;
    }

    @Override
    public boolean isSingleField() {
        return false;
    }

    @Override
    public boolean isOrtSource() {
        return false;
    }

    @Override
    public boolean isHsmSource() {
        return false;
    }

    @Override
    public boolean isCombinedType() {
        return false;
    }

    @Override
    public boolean isTypeSelectable() {
        return true;
    }

    @Override
    public boolean isLocalizable() {
        return true;
    }

    @Override
    public boolean isPointOptional() {
        return false;
    }

    @Override
    public int getInitialPointType() {
        // The type selection starts at 4, which is the stop type in Point's numbering.
        return 4;
    }

    @Override
    public List<Point> getInitialPoints() {
        // Empty, so no points are preset before the user types.
        return new Vector<Point>();
    }

    @Override
    public String getOrtHint() {
        return ortHint;
    }

    @Override
    public String getDefaultHint() {
        return defaultHint;
    }

    @Override
    public String getHaltestelleHint() {
        return haltestelleHint;
    }

    @Override
    public String getAdresseHint() {
        return adresseHint;
    }

    @Override
    public String getPoiHint() {
        return poiHint;
    }
}
