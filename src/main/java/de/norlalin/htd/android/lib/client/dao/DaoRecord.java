package de.norlalin.htd.android.lib.client.dao;

import java.util.Calendar;

/**
 * A message record of the information server, as received and as stored locally: the
 * organisation it belongs to, when it was issued, its text, an optional HTML version and a link.
 */
public abstract class DaoRecord {

    public int kvp;
    /**
     * Epoch milliseconds.
     */
    public long timestamp;
    public String message;
    public String html;
    public String url;

    public int getKvp() {
        return kvp;
    }

    public Calendar getDt() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal;
    }

    public String getMsg() {
        return message;
    }

    public String getHtmlContent() {
        return html;
    }

    public String getUrl() {
        return url;
    }
}
