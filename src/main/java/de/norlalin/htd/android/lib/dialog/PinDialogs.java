/*
 * Builds and shows PIN dialogs. Four entry points each fill a PinDialogModel with a mode,
 * callbacks, a cancelable flag and string resources, then pass it to showPinDialog. showPinDialog
 * puts a PinDialogView inside an AlertDialog and turns on PIN confirmation for modes 1 and 2. When
 * OK is pressed, the view validates the input. On success the PIN may be stored through
 * AppSettings, the result goes to the pin callback or else the change callback, and the dialog is
 * dismissed.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.PinChangeCallback;
import de.norlalin.htd.android.lib.callback.PinCallback;
import de.norlalin.htd.android.lib.dialog.model.pin.PinDialogModel;
import de.norlalin.htd.android.lib.dialog.util.DialogUtils;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.sys4.lib.PinCodec;

public final class PinDialogs {

    /**
     * Displays a dialog for changing the PIN.
     *
     * @param context        The context in which the dialog is shown.
     * @param changeCallback The callback to be invoked when the PIN is changed.
     */
    public static void showChangePinDialog(Context context, final PinChangeCallback changeCallback) {
        // Only this entry point sets type 1 and a change callback, so on OK the else branch in
        // showPinDialog passes both the entered PIN and the new PIN.
        PinDialogModel model = (PinDialogModel) new PinDialogModel.PinDialogModelBuilder()
                .setMode(1)
                .setType(1)
                .setChangeCallback(changeCallback)
                .setCancelable(true)
                .setTitleRes(R.string.menu_PinAendern)
                .setMessageRes(R.string.message_PIN_aendern).build();

        showPinDialog(context, model);
    }

    public static void showEnterPinDialog(final Context context, final PinCallback pinCallback) {
        // Mode 0 leaves PIN confirmation off, so the storage check depends only on isNumericPin.
        // This dialog cannot be cancelled, has no message, and keeps the builder's default type 0.
        PinDialogModel model = (PinDialogModel) new PinDialogModel.PinDialogModelBuilder()
                .setMode(0)
                .setPinCallback(pinCallback)
                .setCancelable(false)
                .setTitleRes(R.string.enter_pin_dialog_title).build();


        showPinDialog(context, model);
    }

    public static void showPinExplanationDialog(final Context context, final PinCallback pinCallback) {
        // Mode 2 turns on PIN confirmation like mode 1, but changeMode stays false, so the codec
        // check runs only when the view reports a numeric PIN.
        PinDialogModel model = (PinDialogModel) new PinDialogModel.PinDialogModelBuilder()
                .setMode(2)
                .setPinCallback(pinCallback)
                .setCancelable(true)
                .setTitleRes(R.string.pin_expl).build();

        showPinDialog(context, model);
    }

    public static void showSavePinDialog(final Context context, final PinCallback pinCallback) {
        // Uses the same mode 1 as the change dialog, so confirmation is on and the codec check
        // always runs. The result goes to the pin callback with only the entered PIN.
        PinDialogModel model = (PinDialogModel) new PinDialogModel.PinDialogModelBuilder()
                .setMode(1)
                .setPinCallback(pinCallback)
                .setCancelable(true)
                .setTitleRes(R.string.menu_PinSpeichern)
                .setMessageRes(R.string.message_PIN_speichern).build();

        showPinDialog(context, model);
    }

    /**
     * Displays a PIN dialog with the given context and dialog model.
     *
     * @param context     The context in which the dialog is shown.
     * @param model       The dialog model containing the configuration for the dialog.
     */
    public static void showPinDialog(Context context, final PinDialogModel model) {
        final PinDialogView pinDialogView = new PinDialogView(context);
        pinDialogView.setType(model.getType());

        final boolean changeMode = (model.getMode() == 1);

        final boolean explanationMode = (model.getMode() == 2);

        if (changeMode || explanationMode) {
            pinDialogView.enablePinConfirmation();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        DialogUtils.applyTitle(builder, model);
        DialogUtils.applyMessage(builder, model);

        builder.setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        DialogUtils.setContentView(builder, pinDialogView).setCancelable(model.isCancelable());

        // The dialog is created before the OK listener is attached because the listener needs this
        // reference to dismiss it.
        final AlertDialog dialog = builder.create();

        DialogUtils.setPositiveButtonListener(dialog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If validation fails, nothing below runs, including dismiss, so the dialog stays
                // open for another try.
                if (pinDialogView.validate(AppSettings.createVersionCallback())) {
                    final String pin = pinDialogView.getPin();

                    // keep the PIN when its encoded form matches the stored code
                    if (pinDialogView.isNumericPin() || changeMode) {
                        PinCodec codec = new PinCodec(pin);
                        String enc = codec.encode();
                        if (enc.equals(AppSettings.getSversionCode())) {
                            AppSettings.storePin(pin);
                        }
                    }

                    final PinCallback pinCallback = model.getPinCallback();
                    final PinChangeCallback changeCallback = model.getChangeCallback();

                    // The pin callback wins when both callbacks are set. If neither is set, the
                    // dialog is still dismissed without reporting the PIN.
                    if (pinCallback != null) {
                        pinCallback.onPinEntered(pin);
                    } else if (changeCallback != null) {
                        changeCallback.onPinChanged(pin, pinDialogView.getNewPin());
                    }
                    dialog.dismiss();
                }

            }
        });
        dialog.show();
    }

}
