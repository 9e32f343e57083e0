package de.norlalin.htd.android.lib.util;

/**
 * An option the user can pick for a ticket: a tariff item or a date.
 */
public abstract class TicketBase
{
  /**
   * The text shown for the option.
   */
  public abstract String getTitle();

  /**
   * The value that selects this option in a Ticket (Ticket.selectParam).
   */
  public String getParamValue()
  {
    return getTitle();
  }
}
