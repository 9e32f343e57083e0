/*
 * Holds the settings of a simple dialog as an immutable value built in two steps: callers fill a
 * DialogModelBuilder through chained setters, then build() passes the builder to the protected
 * constructor, which copies every field once. Later changes to the builder do not reach a model
 * already built, though referenced objects such as the listener are shared, not copied. Subclasses
 * such as PurchaseCouponData extend both the model and the builder, and call this constructor
 * through super to fill the common fields.
 */
package de.norlalin.htd.android.lib.dialog.model;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;

/**
 * Texts, icons, buttons and listener of a dialog, copied once from the builder. A resource id of 0
 * means "not set"; a set resource id wins over the matching text.
 */
public class DialogModel {

    public final String title;
    @StringRes
    public final int titleRes;
    public final String message;
    @StringRes
    public final int messageRes;
    @DrawableRes
    public final int iconRes;
    @DrawableRes
    public final int imageRes;
    @StringRes
    public final int positiveButtonRes;
    @StringRes
    public final int negativeButtonRes;
    /**
     * Defaults to true through the builder, so a dialog is cancelable unless setCancelable(false)
     * is called.
     */
    public final boolean cancelable;
    public final String propertyKey;
    public final NoOpDialogListener listener;

    /**
     * Protected so that only the builder's build() or a subclass constructor creates models; the
     * builder must not be null, since every field is read from it.
     */
    protected DialogModel(DialogModelBuilder builder) {
        title = builder.title;
        titleRes = builder.titleRes;
        message = builder.message;
        messageRes = builder.messageRes;
        iconRes = builder.iconRes;
        imageRes = builder.imageRes;
        positiveButtonRes = builder.positiveButtonRes;
        negativeButtonRes = builder.negativeButtonRes;
        cancelable = builder.cancelable;
        propertyKey = builder.propertyKey;
        listener = builder.listener;
    }

    public String getTitle() {
        return title;
    }

    @StringRes
    public int getTitleRes() {
        return titleRes;
    }

    public String getMessage() {
        return message;
    }

    @StringRes
    public int getMessageRes() {
        return messageRes;
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    @DrawableRes
    public int getImageRes() {
        return imageRes;
    }

    @StringRes
    public int getPositiveButtonRes() {
        return positiveButtonRes;
    }

    @StringRes
    public int getNegativeButtonRes() {
        return negativeButtonRes;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public NoOpDialogListener getListener() {
        return listener;
    }

    /**
     * Subclass builders override setMessage and build with their own return types.
     */
    public static class DialogModelBuilder {
        public String title;
        @StringRes
        public int titleRes;
        public String message;
        @StringRes
        public int messageRes;
        @DrawableRes
        public int iconRes;
        @DrawableRes
        public int imageRes;
        @StringRes
        public int positiveButtonRes;
        @StringRes
        public int negativeButtonRes;
        /**
         * Starts true; every other builder field starts at its Java default, so unset resources
         * are 0 and unset texts and the listener are null.
         */
        public boolean cancelable = true;
        public String propertyKey;
        public NoOpDialogListener listener;

        /**
         * Each setter stores its value and returns the same builder so calls can be chained; these
         * return DialogModelBuilder, so a subclass builder loses its own type after any setter it
         * does not override.
         */
        public DialogModelBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogModelBuilder setTitleRes(@StringRes int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public DialogModelBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogModelBuilder setMessageRes(@StringRes int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public DialogModelBuilder setIconRes(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public DialogModelBuilder setImageRes(@DrawableRes int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public DialogModelBuilder setPositiveButtonRes(@StringRes int positiveButtonRes) {
            this.positiveButtonRes = positiveButtonRes;
            return this;
        }

        public DialogModelBuilder setNegativeButtonRes(@StringRes int negativeButtonRes) {
            this.negativeButtonRes = negativeButtonRes;
            return this;
        }

        public DialogModelBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogModelBuilder setPropertyKey(String propertyKey) {
            this.propertyKey = propertyKey;
            return this;
        }

        public DialogModelBuilder setListener(NoOpDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new model from the builder's current
         * values.
         */
        public DialogModel build() {
            return new DialogModel(this);
        }
    }
}
