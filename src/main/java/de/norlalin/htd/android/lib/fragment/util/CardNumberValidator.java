/*
 * Returns whether a string of 12 to 19 digits passes the Luhn check; null or any other character
 * fails.
 */
package de.norlalin.htd.android.lib.fragment.util;

/**
 * Checks a credit card number: 12 to 19 digits with a valid Luhn check digit.
 */
public final class CardNumberValidator {

    private CardNumberValidator() {
    }

    public static boolean isValid(String digits) {
        if (digits == null || !digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // From the right, every second digit is doubled and 9 is subtracted when the result is
        // above 9, so 8 becomes 16 and then 7.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
