package de.norlalin.htd.android.lib.ausk.ortsaufloesung;

import de.norlalin.htd.android.lib.dbobj.Point;

import java.util.List;

/**
 * How an AuskunftInputFragment resolves its input: which point it sets (target 1 start, 2
 * destination), which fields and point types it offers, the hints of its fields and where the
 * search goes (place search "ort", stop monitor "hsm", else the journey planner).
 */
public interface ResolverStrategy {

    int getTarget();

    String getHeader();

    boolean isHaltestellenMonitor();

    boolean isSingleField();

    boolean isOrtSource();

    boolean isHsmSource();

    boolean isCombinedType();

    boolean isTypeSelectable();

    boolean isLocalizable();

    boolean isPointOptional();

    int getInitialPointType();

    /**
     * The points offered before anything is typed; the caller gets its own list.
     */
    List<Point> getInitialPoints();

    String getOrtHint();

    String getDefaultHint();

    String getHaltestelleHint();

    String getAdresseHint();

    String getPoiHint();
}
