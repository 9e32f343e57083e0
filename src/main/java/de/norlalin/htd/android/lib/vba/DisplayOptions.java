package de.norlalin.htd.android.lib.vba;

import java.io.Serializable;

/**
 * Display options of the connection search (tariff addConfig.vba) for one product variant: the
 * labels of the input fields and of the stop/address/POI choices. Type 1 shows realtime (live)
 * times.
 */
public class DisplayOptions implements Serializable
{
  private static final long serialVersionUID = 1L;

  public final int pv;
  public final int type;
  public final String labelEF1;
  public final String labelEF2;
  public final String labelRbHst;
  public final String labelRbAdr;
  public final String labelRbPoi;

  public DisplayOptions(final int pv, final int type, final String labelEF1, final String labelEF2,
                        final String labelRbHst, final String labelRbAdr, final String labelRbPoi)
  {
    this.pv = pv;
    this.type = type;
    this.labelEF1 = labelEF1;
    this.labelEF2 = labelEF2;
    this.labelRbHst = labelRbHst;
    this.labelRbAdr = labelRbAdr;
    this.labelRbPoi = labelRbPoi;
  }

  public boolean isLiveMode()
  {
    return type == 1;
  }
}
