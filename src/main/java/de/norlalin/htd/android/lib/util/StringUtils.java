package de.norlalin.htd.android.lib.util;

import android.text.TextUtils;

/**
 * Null-safe text checks and escaping. Empty means null or "", blank means empty or only
 * whitespace.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * Replaces the five predefined XML entities, so "a<b" gives "a&lt;b". Null stays null.
     */
    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes text for insertion into an HTML page. Null gives "".
     */
    public static String toHtml(String s) {
        return s == null ? "" : TextUtils.htmlEncode(s);
    }

    /**
     * Splits a version such as "2.5.1" at its dots and pads missing parts with "0", so the result
     * always has at least three parts: "2.5" gives ["2", "5", "0"].
     */
    public static String[] splitVersion(String version) {
        String[] parts = (version == null ? "" : version).split("\\.");
        if (parts.length >= 3) {
            return parts;
        }
        String[] padded = new String[] {"0", "0", "0"};
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                padded[i] = parts[i];
            }
        }
        return padded;
    }
}
