package de.norlalin.htd.android.lib.util;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Date texts of the app. The server protocol uses "yyyy-MM-dd'T'HH:mm:ss" (or its date part);
 * the screens show German dates ("dd.MM.yyyy", "HH:mm") and card expiry as "MM/yyyy". The
 * parsers accept every format written here, so each format call reads back with parseCalendar
 * or parseDate.
 */
public final class DateFormatter {

    public static final String PROTOCOL = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String PROTOCOL_DATE = "yyyy-MM-dd";
    public static final String DISPLAY_DATE = "dd.MM.yyyy";
    public static final String DISPLAY_TIME = "HH:mm";
    public static final String CARD_EXPIRY = "MM/yyyy";

    /**
     * Tried in this order; the first pattern that reads the whole text wins. "MM/yy" reads both
     * "05/25" and "05/2025".
     */
    private static final String[] PARSE_PATTERNS = {
            PROTOCOL, PROTOCOL_DATE, DISPLAY_DATE + " " + DISPLAY_TIME, DISPLAY_DATE, "MM/yy"};

    /**
     * From this day of the month on, a subscription can also start with the month after next.
     */
    public static final int SECOND_MONTH_FROM_DAY = 15;

    private DateFormatter() {
    }

    private static String format(Calendar cal, String pattern) {
        if (cal == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMANY);
        format.setTimeZone(cal.getTimeZone());
        return format.format(cal.getTime());
    }

    /**
     * Protocol timestamp, e.g. "2024-05-20T14:30:00".
     */
    public static String format(Calendar cal) {
        return format(cal, PROTOCOL);
    }

    /**
     * Protocol form of a calendar: only the date part ("2024-05-20") when dateOnly is set,
     * otherwise the full timestamp.
     */
    public static String formatCalendar(Calendar cal, boolean dateOnly) {
        return format(cal, dateOnly ? PROTOCOL_DATE : PROTOCOL);
    }

    /**
     * Protocol date part of a Date, e.g. "2024-05-20"; null gives "".
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return formatCalendar(cal, true);
    }

    /**
     * Display date, e.g. "20.05.2024"; null gives "".
     */
    public static String formatDate(Calendar cal) {
        return format(cal, DISPLAY_DATE);
    }

    /**
     * Display time, e.g. "14:30"; null gives "".
     */
    public static String formatTime(Calendar cal) {
        return format(cal, DISPLAY_TIME);
    }

    /**
     * Display date and time, e.g. "20.05.2024 14:30"; null gives "".
     */
    public static String formatDateTime(Calendar cal) {
        return format(cal, DISPLAY_DATE + " " + DISPLAY_TIME);
    }

    /**
     * Card expiry, e.g. "05/2024"; null gives "".
     */
    public static String formatCardExpiry(Calendar cal) {
        return format(cal, CARD_EXPIRY);
    }

    /**
     * Reads any of the formats above. Null, empty or unreadable text gives null.
     */
    public static Calendar parseCalendar(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMANY);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(trimmed, pos);
            if (date != null && pos.getIndex() == trimmed.length()) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                return cal;
            }
        }
        LogHelper.logError("DateFormatter", "unreadable date: " + text);
        return null;
    }

    /**
     * Same as parseCalendar, as a Date.
     */
    public static Date parseDate(String text) {
        Calendar cal = parseCalendar(text);
        return cal == null ? null : cal.getTime();
    }

    /**
     * Whole minutes by which real is later than plan (negative when earlier); 0 if either is
     * missing.
     */
    public static long getDelayMinutes(Calendar real, Calendar plan) {
        if (real == null || plan == null) {
            return 0;
        }
        return (real.getTimeInMillis() - plan.getTimeInMillis()) / 60000L;
    }

    /**
     * True from SECOND_MONTH_FROM_DAY of the current month on.
     */
    public static boolean isSecondMonthAvailable() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= SECOND_MONTH_FROM_DAY;
    }

    /**
     * Month names in the app's language, keyed by Calendar.MONTH as text ("0" is January).
     */
    public static Hashtable<String, String> getMonthNames(Context context) {
        Locale locale = LocaleUtil.getLocale(context);
        String[] names = new DateFormatSymbols(locale).getMonths();
        Hashtable<String, String> months = new Hashtable<String, String>();
        for (int i = Calendar.JANUARY; i <= Calendar.DECEMBER; i++) {
            months.put(String.valueOf(i), names[i]);
        }
        return months;
    }
}
