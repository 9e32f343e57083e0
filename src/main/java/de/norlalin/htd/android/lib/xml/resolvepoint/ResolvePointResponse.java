/*
 * Holds the point entries of a resolvePointResponse XML reply, read by the Simple XML framework,
 * and turns them into Point objects. getPointList walks the list. For each entry,
 * mapPointWithPointInfo starts a builder with the entry's type and lets mapFieldsByTyp copy fields
 * by that type. It then adds id, mode and GPS before building. Unknown XML elements are ignored
 * because the root is not strict.
 */
package de.norlalin.htd.android.lib.xml.resolvepoint;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "resolvePointResponse", strict = false)
public class ResolvePointResponse extends XmlResponseBase {
  /**
   * Inline list: each point element sits directly under the root, and with required false a reply
   * without points leaves this field null.
   */
  @ElementList(name = "point", entry = "point", inline = true, required = false)
  public List<PointInfo> pointInfoList;

  public ResolvePointResponse() {
    // needed for XML serialisation
  }

  public List<PointInfo> getPointInfoList() {
    return pointInfoList;
  }

  /**
   * Never returns null: a null or empty list gives an empty result. isPrimary true sets mode 1 on
   * every point, and false sets mode 2.
   */
  public List<Point> getPointList(boolean isPrimary) {
    List<Point> result = new ArrayList<>();
    if (pointInfoList != null && !pointInfoList.isEmpty()) {
      for (PointInfo pi : pointInfoList) {
        result.add(mapPointWithPointInfo(pi, isPrimary));
      }
    }
    return result;
  }

  private Point mapPointWithPointInfo(PointInfo pi, boolean isPrimary) {
    int pointType = pi.getType();
    Point.PointBuilder builder = new Point.PointBuilder().setType(pointType);
    builder = mapFieldsByTyp(pointType, pi, builder);
    builder.setId(pi.getId()).setMode(isPrimary ? 1 : 2);
    ResolvePointLocation location = pi.getLocation();
    // The location element may be absent, in which case no GPS is set on the builder.
    if(location != null) {
      builder.setGps(location.getGps());
    }
    Point point = builder.build();
    return point;
  }

  /**
   * Types 1, 2, 4 and 5 place field2 and the reference id differently. For example, type 1 uses
   * field2 as label and wraps the reference in a one-element array, while type 2 keeps it as a
   * single reference. Any other type gets only type, id, mode and GPS.
   */
  private Point.PointBuilder mapFieldsByTyp(int pointType, PointInfo pi, Point.PointBuilder builder) {
    switch (pointType) {
      case 1:
        builder.setField1(pi.getField1()).setLabel(pi.getField2()).setReferenceList(new String[]{pi.getReferenceId()});
        break;
      case 2:
        builder.setField1(pi.getField1()).setField2(pi.getField2()).setReference(pi.getReferenceId());
        break;
      case 5:
        builder.setField1(pi.getField1()).setReferenceGroup(new String[]{pi.getReferenceId()});
        break;
      case 4:
        builder.setField1(pi.getField1())
              .setField2Array(new String[]{pi.getField2()})
              .setGroupReferences(new String[]{pi.getReferenceId()});
        break;
    }
    return builder;
  }

  public ResolvePointResponse(ResolvePointResponseData r) {
    // Assigns the list reference held by r, so both objects share one list; r must not be null.
    this.pointInfoList = ResolvePointResponseData.getPointInfos(r);
  }

  public final static class ResolvePointResponseData {

    public List<PointInfo> pointInfos;

    public static List<PointInfo> getPointInfos(ResolvePointResponseData r) {
      return r.pointInfos;
    }
  }
}
