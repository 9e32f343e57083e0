package de.norlalin.htd.android.lib.wswabo;

import de.norlalin.htd.android.lib.util.TicketBase;

import java.util.Date;

/**
 * A start date offered for a subscription, shown with its label.
 */
public class DateOption extends TicketBase {

    public final String label;
    public final Date date;

    public DateOption(String label, Date date) {
        this.label = label;
        this.date = date;
    }

    @Override
    public String getTitle() {
        return label;
    }

    public Date getDate() {
        return date;
    }
}
