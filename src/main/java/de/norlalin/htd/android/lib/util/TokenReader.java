package de.norlalin.htd.android.lib.util;

/**
 * Reads a record written with AppSettings.prefixWithLength and formatIntPadded from front to
 * back. Reading past the end throws StringIndexOutOfBoundsException, non-digits in a number throw
 * NumberFormatException.
 */
public class TokenReader {

    private final String text;
    private int pos = 0;

    public TokenReader(String text) {
        this.text = text;
    }

    /**
     * The next len characters as they are.
     */
    public String readFixed(int len) {
        String part = text.substring(pos, pos + len);
        pos += len;
        return part;
    }

    /**
     * A number written with width digits, e.g. "007" for width 3.
     */
    public int readNumber(int width) {
        return Integer.parseInt(readFixed(width));
    }

    /**
     * Like readNumber, but dflt when the record has ended or the digits cannot be read.
     */
    public int readNumberOrDefault(int width, int dflt) {
        try {
            return readNumber(width);
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /**
     * One character: "1" is true, anything else false.
     */
    public boolean readFlag() {
        return "1".equals(readFixed(1));
    }

    /**
     * A text with a two-digit length prefix: "03abc" gives "abc".
     */
    public String readToken() {
        return readFixed(readNumber(2));
    }
}
