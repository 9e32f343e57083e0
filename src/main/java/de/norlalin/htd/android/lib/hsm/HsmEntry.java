package de.norlalin.htd.android.lib.hsm;

/**
 * Display options of the stop monitor mode (tariff addConfig.hstmon) for one product variant:
 * the labels of its two input fields.
 */
public class HsmEntry
{
  public final int pv;
  public final int type;
  public final String labelEF1;
  public final String labelEF2;

  public HsmEntry(final int pv, final int type, final String labelEF1, final String labelEF2)
  {
    this.pv = pv;
    this.type = type;
    this.labelEF1 = labelEF1;
    this.labelEF2 = labelEF2;
  }
}
