package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the typed card number in groups of four digits separated by spaces; callers strip the
 * spaces again before they use the number.
 */
public class CreditCardTextWatcher implements TextWatcher {

    public boolean formatting = false;

    /**
     * @param editText the field it watches; afterTextChanged needs only the field's text
     */
    public CreditCardTextWatcher(CreditCardEditText editText) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (formatting) {
            return;
        }
        String grouped = CreditCardEditText.group(editable.toString());
        if (!grouped.equals(editable.toString())) {
            formatting = true;
            editable.replace(0, editable.length(), grouped);
            formatting = false;
        }
    }
}
