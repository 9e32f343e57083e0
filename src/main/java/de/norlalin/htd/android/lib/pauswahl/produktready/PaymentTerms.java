/*
 * Holds whether the payment terms are accepted and answers related checks against stored config,
 * the current ticket and the device. The flag is set through Builder, either by build for a new
 * instance or by applyTo on an existing one. In both cases a Builder whose accepted was never set
 * leaves the flag unchanged, which is false for a new instance. needsAgreement is the only check
 * that also uses the flag; the others read outside state on each call.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.app.Activity;

import de.norlalin.htd.android.lib.AppContext;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.ipsi.DeviceIdProvider;

public final class PaymentTerms {
    public boolean accepted;

    public PaymentTerms(Builder builder) {
        if (Builder.getAccepted(builder) != null) {
            this.accepted = Builder.getAccepted(builder).booleanValue();
        }

        if (Builder.getCouponEnabled(builder) != null) {
            Builder.getCouponEnabled(builder).booleanValue();
        }

        if (Builder.getLogPayEnabled(builder) != null) {
            Builder.getLogPayEnabled(builder).booleanValue();
        }

    }

    public static void applyBuilderTo(PaymentTerms terms, Builder builder) {
        terms.applyBuilder(builder);
    }

    public boolean needsAgreement(Activity context) {
        String agbs = HandyTicketDatabase.getInstance(context).getConfigItem("agbs");
        // True only when the terms are accepted and the "agbs" config item is the empty string.
        // The item is read from the database on every call.
        return this.accepted && agbs.length() == 0;
    }

    public final void applyBuilder(Builder builder) {
        if (Builder.getAccepted(builder) != null) {
            this.accepted = Builder.getAccepted(builder).booleanValue();
        }

        if (Builder.getCouponEnabled(builder) != null) {
            Builder.getCouponEnabled(builder).booleanValue();
        }

        if (Builder.getLogPayEnabled(builder) != null) {
            Builder.getLogPayEnabled(builder).booleanValue();
        }

    }

    /**
     * Whether the ticket's time option takes its valid-from date with a time of day (mode 3).
     */
    public boolean isValidFromWithTime() {
        return ProductConfig.getDefaultValue(AppContext.getTicket().paramBits[2]) == 3;
    }

    public boolean isAccepted() {
        return this.accepted;
    }

    public boolean isPaymentAvailable(Activity activity) {
        // Decided entirely by DeviceIdProvider for this activity; the accepted flag plays no part.
        return DeviceIdProvider.isAvailable(activity);
    }

    public static final class Builder {
        /**
         * Boxed Booleans let null mean "not set". Only accepted has a setter here.
         */
        public Boolean accepted;
        public Boolean couponEnabled;
        public Boolean logPayEnabled;

        public static Boolean getAccepted(Builder builder) {
            return builder.accepted;
        }

        public static Boolean getCouponEnabled(Builder builder) {
            return builder.couponEnabled;
        }

        public static Boolean getLogPayEnabled(Builder builder) {
            return builder.logPayEnabled;
        }

        public PaymentTerms.Builder setAccepted(boolean accepted) {
            this.accepted = Boolean.valueOf(accepted);
            return this;
        }

        public PaymentTerms build() {
            return new PaymentTerms(this);
        }

        public void applyTo(PaymentTerms terms) {
            PaymentTerms.applyBuilderTo(terms, this);
        }
    }
}
