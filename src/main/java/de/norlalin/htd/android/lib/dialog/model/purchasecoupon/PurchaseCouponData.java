/*
 * Extends DialogModel with the formatted coupon text and a share callback. Its builder fills the
 * base fields through DialogModelBuilder and sets the two extra ones itself, and build() returns
 * the subtype.
 */
package de.norlalin.htd.android.lib.dialog.model.purchasecoupon;

import de.norlalin.htd.android.lib.callback.ShareCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

/**
 * The bought coupon: the server's message, the formatted coupon details and what "share" does.
 */
public final class PurchaseCouponData extends DialogModel {
    public final String formattedMessage;
    public final ShareCallback shareCallback;

    public PurchaseCouponData(PurchaseCouponDataBuilder builder) {
        // super copies title, message, buttons and listener before the two extra fields are set.
        super(builder);
        formattedMessage = builder.formattedMessage;
        shareCallback = builder.shareCallback;
    }

    public String getFormattedMessage() {
        return formattedMessage;
    }

    public ShareCallback getShareCallback() {
        return shareCallback;
    }

    public static final class PurchaseCouponDataBuilder extends DialogModelBuilder {
        public String formattedMessage;
        public ShareCallback shareCallback;

        /**
         * Overridden only to narrow the return type. Call setMessage or the two setters below
         * before any inherited setter, because those return DialogModelBuilder and end access to
         * setFormattedMessage and setShareCallback without a cast.
         */
        @Override
        public PurchaseCouponDataBuilder setMessage(String message) {
            super.setMessage(message);
            return this;
        }

        public PurchaseCouponDataBuilder setFormattedMessage(String formattedMessage) {
            this.formattedMessage = formattedMessage;
            return this;
        }

        public PurchaseCouponDataBuilder setShareCallback(ShareCallback shareCallback) {
            this.shareCallback = shareCallback;
            return this;
        }

        @Override
        public PurchaseCouponData build() {
            return new PurchaseCouponData(this);
        }
    }
}
