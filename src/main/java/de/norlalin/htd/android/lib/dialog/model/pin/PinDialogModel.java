/*
 * Carries a PIN dialog's mode, type and two callbacks alongside the shared DialogModel fields.
 * PinDialogModelBuilder gathers these values with chained setters, and build() hands the builder
 * to the constructor, which reads each value through static getters. PinDialogs.showPinDialog
 * reads the mode to choose confirmation and storage behaviour and the type to configure the view.
 * It then calls the pin callback or, if that is null, the change callback.
 */
package de.norlalin.htd.android.lib.dialog.model.pin;

import de.norlalin.htd.android.lib.callback.PinChangeCallback;
import de.norlalin.htd.android.lib.callback.PinCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public class PinDialogModel extends DialogModel {

    public final int mode;
    public final PinCallback pinCallback;
    public final PinChangeCallback changeCallback;

    /**
     * Unlike the other fields, type is not final and can be reassigned after construction;
     * showPinDialog reads it once when it builds the view.
     */
    public int type;

    public PinDialogModel(PinDialogModelBuilder builder) {
        super(builder);

        pinCallback = PinDialogModelBuilder.getPinCallback(builder);
        mode = PinDialogModelBuilder.getMode(builder);
        type = PinDialogModelBuilder.getType(builder);
        changeCallback = PinDialogModelBuilder.getChangeCallback(builder);
    }

    public PinChangeCallback getChangeCallback() {
        return changeCallback;
    }

    public PinCallback getPinCallback() {
        return pinCallback;
    }

    public int getType() {
        return type;
    }

    public int getMode() {
        return mode;
    }

    public static final class PinDialogModelBuilder extends DialogModelBuilder {
        /**
         * When left unset, mode is 0, which showPinDialog treats as plain entry: no PIN
         * confirmation and changeMode false.
         */
        public int mode;
        public PinCallback pinCallback;
        public PinChangeCallback changeCallback;
        public int type = 0;

        public static PinCallback getPinCallback(PinDialogModelBuilder builder) {
            return builder.pinCallback;
        }

        public static int getMode(PinDialogModelBuilder builder) {
            return builder.mode;
        }

        public static int getType(PinDialogModelBuilder builder) {
            return builder.type;
        }

        public static PinChangeCallback getChangeCallback(PinDialogModelBuilder builder) {
            return builder.changeCallback;
        }

        public PinDialogModelBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public PinDialogModelBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public PinDialogModelBuilder setPinCallback(PinCallback pinCallback) {
            this.pinCallback = pinCallback;
            return this;
        }

        public PinDialogModelBuilder setChangeCallback(PinChangeCallback changeCallback) {
            this.changeCallback = changeCallback;
            return this;
        }

        @Override
        public PinDialogModel build() {
            return new PinDialogModel(this);
        }
    }
}
