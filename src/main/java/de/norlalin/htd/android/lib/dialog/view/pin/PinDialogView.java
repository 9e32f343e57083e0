/*
 * Collects a current PIN, an optional new PIN and an optional repetition, and checks them in
 * validate against a VersionCallback. setType and enablePinConfirmation reveal the extra fields
 * and set the flags validate reads, so they should be called before the user types.
 */
package de.norlalin.htd.android.lib.dialog.view.pin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.VersionCallback;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

/**
 * PIN input. Type 1 adds a field for a new PIN; with confirmation enabled the PIN (or the new PIN
 * for type 1) must be typed twice.
 */
public class PinDialogView extends InflatedFrameLayout {
    public static final int MIN_PIN_LENGTH = 4;

    public EditText pinInput;
    public EditText newPinInput;
    public EditText repeatInput;
    public TextView errorView;
    public int type;
    public boolean confirmation;

    public PinDialogView(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_pin_dialog;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        pinInput = view.findViewById(R.id.pin_current);
        newPinInput = view.findViewById(R.id.pin_new);
        repeatInput = view.findViewById(R.id.pin_repeat);
        errorView = view.findViewById(R.id.pin_error);
    }

    public void setType(int type) {
        this.type = type;
        // Only type 1 changes the view; other types keep the single PIN field, and nothing hides
        // the new-PIN field again.
        if (type == 1) {
            pinInput.setHint(R.string.hint_current_pin);
            newPinInput.setVisibility(VISIBLE);
        }
    }

    public void enablePinConfirmation() {
        confirmation = true;
        repeatInput.setVisibility(VISIBLE);
    }

    /**
     * Checks length, that the (current) PIN is the user's PIN, and the repetition. Shows the first
     * failure below the fields.
     */
    public boolean validate(VersionCallback versionCallback) {
        final String pin = getPin();
        // For type 1 the length and repetition checks apply to the new PIN, while the match check
        // below always uses the current-PIN field.
        final String checkedPin = type == 1 ? getNewPin() : pin;

        // Checks stop at the first failure: with type 1, PIN 1234 and new PIN 12, the error is
        // "too short" and versionCallback is never asked.
        if (pin.length() < MIN_PIN_LENGTH || checkedPin.length() < MIN_PIN_LENGTH) {
            return showError(R.string.err_pin_too_short);
        }
        if (!versionCallback.matches(pin)) {
            return showError(R.string.err_pin_wrong);
        }
        // With confirmation off the repetition is skipped even if the repeat field holds text.
        if (confirmation && !checkedPin.equals(repeatInput.getText().toString())) {
            return showError(R.string.err_pin_repeat);
        }
        errorView.setVisibility(GONE);
        return true;
    }

    public String getPin() {
        return pinInput.getText().toString();
    }

    public String getNewPin() {
        return newPinInput.getText().toString();
    }

    public boolean isNumericPin() {
        // Needs at least one digit, so an empty PIN is not numeric.
        return getPin().matches("[0-9]+");
    }

    private boolean showError(@StringRes int errorRes) {
        errorView.setText(errorRes);
        errorView.setVisibility(VISIBLE);
        return false;
    }
}
