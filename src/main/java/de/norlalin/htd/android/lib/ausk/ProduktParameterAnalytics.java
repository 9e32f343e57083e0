/*
 * Turns a ProduktParameter into the zone and route texts used as analytics values, building both
 * afresh on each call.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.TicketProduct;
import de.norlalin.htd.android.lib.util.AppContextHolder;

/**
 * The analytics values of product parameters: the zone is the name of their tariff area, the
 * route "start - destination".
 */
public class ProduktParameterAnalytics
{
  public final ProduktParameter parameter;

  public ProduktParameterAnalytics(final ProduktParameter parameter)
  {
    this.parameter = parameter;
  }

  public String getZone()
  {
    // Only the low byte counts. For example, 0x0103 gives 3, which looks up item index 2 of
    // ProductConfig group 1; 0 means no area and gives "".
    final int area = parameter.getGebietParamNr() & 0xFF;
    final TicketProduct item = area > 0
      ? ProductConfig.getInstance(AppContextHolder.getContext()).getItem(1, area - 1)
      : null;
    return item == null ? "" : item.getTitle();
  }

  public String getRoute()
  {
    // A missing start or destination becomes empty text, so when both are missing the route is " -
    // ".
    final String from = parameter.getStart() == null ? "" : parameter.getStart().getPointText();
    final String to = parameter.getZiel() == null ? "" : parameter.getZiel().getPointText();
    return from + " - " + to;
  }
}
