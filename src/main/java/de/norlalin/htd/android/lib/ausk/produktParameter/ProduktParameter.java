package de.norlalin.htd.android.lib.ausk.produktParameter;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.xml.XmlResponseBase;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The product parameters of a found connection: the 1-based area number (gebietParamNr; values
 * above 255 hold the area in the low byte and the quality in the high byte), the 1-based time
 * number (0 = none), and the start and destination of the ride. toString() gives its XML, which is
 * sent with price and purchase requests.
 */
@Root(name = "produktParameter", strict = false)
public class ProduktParameter extends XmlResponseBase
{
  @Element(required = false)
  public int gebietParamNr;
  @Element(required = false)
  public int timeParamNr;
  @Element(required = false)
  public Point start;
  @Element(required = false)
  public Point ziel;

  public ProduktParameter()
  {
    // needed for XML serialisation
  }

  public int getGebietParamNr()
  {
    return gebietParamNr;
  }

  public int getTimeParamNr()
  {
    return timeParamNr;
  }

  public Point getStart()
  {
    return start;
  }

  public Point getZiel()
  {
    return ziel;
  }
}
