package de.norlalin.htd.android.lib.analytics.util;

/**
 * Reads the amount out of a price text for analytics.
 */
public final class PriceParser {

    private PriceParser() {
    }

    /**
     * "12,50 €" and "Preis: 1.234,50 EUR" give 12.5 and 1234.5; text without digits gives null.
     * A comma is the decimal separator; a dot counts as one only when there is no comma.
     */
    public static Double parse(String text) {
        if (text == null) {
            return null;
        }
        String number = text.replaceAll("[^0-9,.-]", "");
        if (number.indexOf(',') >= 0) {
            number = number.replace(".", "").replace(',', '.');
        }
        try {
            return Double.valueOf(number);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
