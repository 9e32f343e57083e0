package de.norlalin.htd.android.lib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Card number field: shows the digits in groups of four, as CreditCardTextWatcher keeps them.
 */
public class CreditCardEditText extends AppCompatEditText {

    public CreditCardEditText(Context context) {
        super(context);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Puts in a number from elsewhere (stored or pasted): everything but the digits is dropped and
     * the digits are grouped.
     */
    public void setCopyPastedText(String text) {
        setText(group(text == null ? "" : text));
        setSelection(length());
    }

    /**
     * Keeps only the digits, in groups of four: "4111-1111 11111111" gives "4111 1111 1111 1111".
     */
    public static String group(String text) {
        String digits = text.replaceAll("\\D", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                grouped.append(' ');
            }
            grouped.append(digits.charAt(i));
        }
        return grouped.toString();
    }
}
