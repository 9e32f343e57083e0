/*
 * Holds a phone number and PIN and copies them to and from a Bundle under "tel" and "pin", so
 * saveTo followed by fromBundle gives back the same pair; a missing key reads back as null.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.os.Bundle;

public final class PaymentCredentials {
    public String tel;
    public String pin;

    public PaymentCredentials() {
    }

    public static PaymentCredentials fromBundle(Bundle bundle) {
        String tel = bundle.getString("tel");
        String pin = bundle.getString("pin");
        return new PaymentCredentials(tel, pin);
    }

    public String getPin() {
        return this.pin;
    }


    public PaymentCredentials(String tel, String pin) {
        this.tel = tel;
        this.pin = pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void saveTo(Bundle b) {
        b.putString("tel", this.getTel());
        b.putString("pin", this.getPin());
    }

    public String getTel() {
        return this.tel;
    }
}
