package de.norlalin.htd.android.lib.navigation.bundle.registration;

import android.os.Bundle;

import de.norlalin.htd.android.lib.navigation.bundle.login.LoginBundle;

/**
 * The arguments of the registration screen: the screen class to pop back to when registration is
 * done. It uses the login screen's key, so the arguments login hands on (key 880) read the same.
 */
public final class RegistrationBundle {
    private final String backStackName;

    private RegistrationBundle(RegistrationBundleBuilder builder) {
        this.backStackName = builder.backStackName;
    }

    /**
     * The back stack entry (a fragment class name) to return to; null = plain back.
     */
    public String getBackStackName() {
        return backStackName;
    }

    public static RegistrationBundle fromBundle(Bundle bundle) {
        RegistrationBundleBuilder builder = new RegistrationBundleBuilder();
        if (bundle != null) {
            builder.backStackName = bundle.getString(LoginBundle.KEY_TARGET);
        }
        return builder.build();
    }

    public static Bundle toBundle(RegistrationBundle registrationBundle) {
        Bundle bundle = new Bundle();
        bundle.putString(LoginBundle.KEY_TARGET, registrationBundle.backStackName);
        return bundle;
    }

    public static final class RegistrationBundleBuilder {
        private String backStackName;

        public RegistrationBundleBuilder setTargetClass(Class<?> targetClass) {
            this.backStackName = targetClass == null ? null : targetClass.getName();
            return this;
        }

        public RegistrationBundle build() {
            return new RegistrationBundle(this);
        }
    }
}
