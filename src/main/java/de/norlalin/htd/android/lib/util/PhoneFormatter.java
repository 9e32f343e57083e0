package de.norlalin.htd.android.lib.util;

import android.widget.EditText;

/**
 * Brings mobile numbers into the national form the server expects: digits only, starting with
 * "0". "+49 171 1234567" and "0049171/1234567" both give "01711234567"; other country codes keep
 * their international "00" prefix.
 */
public final class PhoneFormatter {

    private PhoneFormatter() {
    }

    public static String format(String number) {
        if (number == null) {
            return "";
        }
        String digits = number.trim();
        boolean international = digits.startsWith("+");
        digits = digits.replaceAll("[^0-9]", "");
        if (international) {
            digits = "00" + digits;
        }
        if (digits.startsWith("0049")) {
            digits = "0" + digits.substring(4);
        }
        return digits;
    }

    /**
     * Replaces the field's text with its formatted form.
     */
    public static void formatInput(EditText input) {
        input.setText(format(input.getText().toString()));
    }
}
