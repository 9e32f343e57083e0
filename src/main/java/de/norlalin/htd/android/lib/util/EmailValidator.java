package de.norlalin.htd.android.lib.util;

import android.util.Patterns;

/**
 * Checks the form of an e-mail address.
 */
public class EmailValidator {

    public boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
