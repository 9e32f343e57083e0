package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.AppSettings;

/**
 * PIN field and "use fingerprint" switch; confirm type 0 adds a "do not ask again" box.
 */
public class ActivateFingerprintView extends InflatedFrameLayout {
    public EditText pinInput;
    public TextView errorView;
    public CompoundButton useFingerprintSwitch;
    public CheckBox dontAskAgainBox;
    public int confirmType;

    public ActivateFingerprintView(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_activate_fingerprint;
    }

    @Override
    public void onInflate(View view, AttributeSet attrs) {
        pinInput = view.findViewById(R.id.fingerprint_pin);
        errorView = view.findViewById(R.id.fingerprint_pin_error);
        useFingerprintSwitch = view.findViewById(R.id.fingerprint_use);
        dontAskAgainBox = view.findViewById(R.id.fingerprint_dont_ask);
    }

    public void setUserWantUseFingerprint(boolean useFingerprint) {
        useFingerprintSwitch.setChecked(useFingerprint);
    }

    public void setFingerprintConfirmType(int type) {
        confirmType = type;
        dontAskAgainBox.setVisibility(type == 0 ? VISIBLE : GONE);
    }

    /**
     * @return true when the typed PIN equals the expected one, or, with no PIN known in this run,
     * is the user's PIN (its hash is stored); otherwise an error is shown
     */
    public boolean checkPin(String expectedPin) {
        final String pin = pinInput.getText().toString();
        final boolean matches = TextUtils.isEmpty(expectedPin)
                ? AppSettings.isVersionMatching(pin)
                : expectedPin.equals(pin);
        errorView.setVisibility(matches ? GONE : VISIBLE);
        return matches;
    }

    public boolean isFingerprintChecked() {
        return useFingerprintSwitch.isChecked();
    }

    /**
     * @return the "do not ask again" choice, or null when the box is not offered
     */
    public Boolean getConfirmationChoice() {
        return confirmType == 0 ? dontAskAgainBox.isChecked() : null;
    }
}
