package de.norlalin.htd.android.lib.navigation.bundle.login;

import android.os.Bundle;

import de.norlalin.htd.android.lib.navigation.model.PaymentData;

/**
 * The arguments of the login screen: the explanation shown above the form, the prefilled mobile
 * number, the next action after a successful login (back, home, abo, ccd, byname, waitscreen;
 * none = home), the screen class to pop back to ("byname"), the direct payment to continue with
 * ("ccd") and whether the register button may show.
 */
public final class LoginBundle {
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_NEXT_ACTION = "nextAction";
    /**
     * Also read by RegistrationBundle: login hands its arguments on to the registration screen.
     */
    public static final String KEY_TARGET = "targetClass";
    public static final String KEY_REGISTRATION_ALLOWED = "registrationAllowed";
    public static final String KEY_CURRENCY = "payment_currency";
    public static final String KEY_PRICE = "payment_price";
    public static final String KEY_TICKET = "payment_ticket";
    public static final String KEY_PIN = "payment_pin";

    private final String message;
    private final String phoneNumber;
    private final String nextAction;
    private final String backStackName;
    private final PaymentData paymentData;
    private final boolean registrationAllowed;

    private LoginBundle(LoginBundleBuilder builder) {
        this.message = builder.message;
        this.phoneNumber = builder.phoneNumber;
        this.nextAction = builder.nextAction;
        this.backStackName = builder.backStackName;
        this.paymentData = builder.paymentData;
        this.registrationAllowed = builder.registrationAllowed;
    }

    public String getCommand() {
        return nextAction;
    }

    /**
     * The back stack entry (a fragment class name, as the host names its entries) that "byname"
     * pops back to.
     */
    public String getBackStackName() {
        return backStackName;
    }

    public PaymentData getPriceInfo() {
        return paymentData;
    }

    public boolean isRegistrationAllowed() {
        return registrationAllowed;
    }

    public String getExplanation() {
        return message;
    }

    public String getPrefilledMobile() {
        return phoneNumber;
    }

    /**
     * Null arguments (login opened from the tab) give a plain login without next action.
     */
    public static LoginBundle fromBundle(Bundle bundle) {
        LoginBundleBuilder builder = new LoginBundleBuilder();
        if (bundle != null) {
            builder.setMessage(bundle.getString(KEY_MESSAGE))
                    .setPhoneNumber(bundle.getString(KEY_PHONE_NUMBER))
                    .setNextAction(bundle.getString(KEY_NEXT_ACTION));
            builder.backStackName = bundle.getString(KEY_TARGET);
            builder.registrationAllowed = bundle.getBoolean(KEY_REGISTRATION_ALLOWED, true);
            if (bundle.containsKey(KEY_CURRENCY)) {
                builder.setPaymentData(new PaymentData(bundle.getString(KEY_CURRENCY),
                        bundle.getString(KEY_PRICE), bundle.getString(KEY_TICKET), bundle.getString(KEY_PIN)));
            }
        }
        return builder.build();
    }

    public static Bundle toBundle(LoginBundle loginBundle) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, loginBundle.message);
        bundle.putString(KEY_PHONE_NUMBER, loginBundle.phoneNumber);
        bundle.putString(KEY_NEXT_ACTION, loginBundle.nextAction);
        bundle.putString(KEY_TARGET, loginBundle.backStackName);
        bundle.putBoolean(KEY_REGISTRATION_ALLOWED, loginBundle.registrationAllowed);
        PaymentData paymentData = loginBundle.paymentData;
        if (paymentData != null) {
            bundle.putString(KEY_CURRENCY, paymentData.getCurrency());
            bundle.putString(KEY_PRICE, paymentData.getPrice());
            bundle.putString(KEY_TICKET, paymentData.getTicket());
            bundle.putString(KEY_PIN, paymentData.getPin());
        }
        return bundle;
    }

    public static final class LoginBundleBuilder {
        private String message;
        private String phoneNumber;
        private String nextAction;
        private String backStackName;
        private PaymentData paymentData;
        private boolean registrationAllowed = true;

        public LoginBundleBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoginBundleBuilder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public LoginBundleBuilder setNextAction(String nextAction) {
            this.nextAction = nextAction;
            return this;
        }

        /**
         * The screen to return to: its class name is the back stack entry "byname" pops to.
         */
        public LoginBundleBuilder setTargetClass(Class<?> targetClass) {
            this.backStackName = targetClass == null ? null : targetClass.getName();
            return this;
        }

        public LoginBundleBuilder setPaymentData(PaymentData paymentData) {
            this.paymentData = paymentData;
            return this;
        }

        public LoginBundle build() {
            return new LoginBundle(this);
        }
    }
}
