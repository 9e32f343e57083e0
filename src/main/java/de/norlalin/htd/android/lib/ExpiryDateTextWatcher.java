package de.norlalin.htd.android.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class ExpiryDateTextWatcher implements TextWatcher {
    public EditText editText;
    public int previousLength;

    public ExpiryDateTextWatcher(EditText editText) {
        this.editText = editText;
    }

    // Klasse überwacht das EditText Feld zur Eingabe des Ablaufdatums
    // auf Eingabe einer korrekt formatierten Jahreszahl
    @Override
    public void afterTextChanged(Editable editable) {
        int currentLength = editText.getText().length();
        boolean isDeleted = previousLength > currentLength;

        if (isDeleted && editable.toString().startsWith("/")) {
            return;
        }

        if (editable.length() == 1 && !containsDigit(String.valueOf(editable.charAt(0)))) {
            editText.setText("01/");
        } else if (editable.length() == 1 && !isValidMonthDigit(editable.charAt(0))) {
            // Die erste Eingabe des Monats um führende Null ergänzen
            editText.setText("0" + String.valueOf(editable.charAt(0)) + "/");
        } else if (editable.length() == 2 && String.valueOf(editable.charAt(editable.length() - 1)).equals("/")) {
            // Führend Null ergänzen falls nur /, z.B. / für retour aus der Jahreszeile eingegeben wurde
            editText.setText("0" + editable);
        } else if (editable.length() == 2 && !String.valueOf(editable.charAt(editable.length() - 1)).equals("/")) {
            if (!isDeleted) {
                // Wenn nach der Eingabe des 2. Zeichen kein Slash sondern das erste Ziffer des Jahr ist einen Slash einfügen,
                editText.setText(editText.getText().toString() + "/");
            }
        } else if (editable.length() == 3 && !String.valueOf(editable.charAt(editable.length() - 1)).equals("/")) {
            // Fehlenden Slash nach dem Monat einfügen
            if (!isDeleted) {
                editable.insert(2, "/");
                editText.setText(String.valueOf(editable));
            }
        } else if (editable.length() > 3) {
            // Führende Null ergänzen, falls die erste Ziffer des Monats größer als 1 ist
            if (!isValidMonthDigit(editable.charAt(0))) {
                editText.setText("0" + editable);
            }
        }

        if (!isDeleted) {
            editText.setSelection(editText.getText().toString().length());
            // Wenn Zeichenanzahl =7=>Tastatur einklappen
            if (editText.getText().length() == 7) {
                hideKeyboard(editText);
            }
        }
    }

    // Hilfsmethoden

    public final boolean isValidMonthDigit(char c) {
        int digitValue = Character.isDigit(c) ? Integer.parseInt(String.valueOf(c)) : 0;
        return digitValue <= 1;
    }

    public final boolean containsDigit(String input) {
        return input.matches(".*\\d.*");
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        previousLength = editText.getText().length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        editText.setError(null);
    }

    public final void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
