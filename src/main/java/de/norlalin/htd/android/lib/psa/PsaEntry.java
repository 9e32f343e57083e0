package de.norlalin.htd.android.lib.psa;

/**
 * Display options of the preselection mode (tariff addConfig.psa, "ausk" or "kauf"): the hints of
 * the start and destination fields, the word list that suggests their values, and the behaviour
 * flags (1 autoSuggest, 2 allowAnyStart, 4 allowEmpty, 8 allowNumeric, 16 forceRemote, 32
 * parseLocal).
 */
public class PsaEntry
{
  public final String titleFrom;
  public final String titleTo;
  public final String label;
  public final int behaviour;
  public final String wordlist;
  public final int fromTo;
  public final String titleResult;

  public PsaEntry(final String titleFrom, final String titleTo, final String label, final int behaviour,
                  final String wordlist, final int fromTo, final String titleResult)
  {
    this.titleFrom = titleFrom;
    this.titleTo = titleTo;
    this.label = label;
    this.behaviour = behaviour;
    this.wordlist = wordlist;
    this.fromTo = fromTo;
    this.titleResult = titleResult;
  }

  public String getStartHint()
  {
    return titleFrom;
  }

  public String getDestinationHint()
  {
    return titleTo;
  }

  /**
   * The word list (and product) the entries belong to.
   */
  public String getProductCode()
  {
    return wordlist;
  }

  public int getFlags()
  {
    return behaviour;
  }

  /**
   * The product label sent with the price level inquiry.
   */
  public String getProductId()
  {
    return label;
  }
}
