/*
 * Holds an info dialog's message, icon resource and callback on top of the shared DialogModel
 * fields. The nested builder collects these values through chained setters, and build() passes the
 * builder itself to the constructor. The constructor copies each value through the builder's
 * static getters, so the model's final fields are fixed from then on.
 */
package de.norlalin.htd.android.lib.dialog.model.info;

import androidx.annotation.DrawableRes;

import de.norlalin.htd.android.lib.callback.InfoCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public final class InfoDialogModel extends DialogModel {

    public final InfoCallback callback;
    public final String message;
    @DrawableRes
    public final int iconRes;

    /**
     * Fields left unset on the builder arrive as Java defaults: a null message and callback, and
     * icon resource 0.
     */
    public InfoDialogModel(InfoDialogModelBuilder infoDialogModelBuilder) {
        super(infoDialogModelBuilder);

        message = InfoDialogModelBuilder.getMessage(infoDialogModelBuilder);
        callback = InfoDialogModelBuilder.getCallback(infoDialogModelBuilder);
        iconRes = InfoDialogModelBuilder.getIconRes(infoDialogModelBuilder);
    }

    public InfoCallback getCallback() {
        return callback;
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    public String getMessage() {
        return message;
    }

    public static final class InfoDialogModelBuilder extends DialogModelBuilder {

        public @DrawableRes
        int iconRes;
        public String message;
        public InfoCallback callback;

        public static int getIconRes(InfoDialogModelBuilder builder) {
            return builder.iconRes;
        }

        public static String getMessage(InfoDialogModelBuilder builder) {
            return builder.message;
        }

        public static InfoCallback getCallback(InfoDialogModelBuilder builder) {
            return builder.callback;
        }

        public InfoDialogModelBuilder setIconRes(@DrawableRes int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public InfoDialogModelBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public InfoDialogModelBuilder setCallback(InfoCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call makes a new model from the builder's current values, so one builder can
         * produce several models.
         */
        @Override
        public InfoDialogModel build() {
            return new InfoDialogModel(this);
        }


    }
}
