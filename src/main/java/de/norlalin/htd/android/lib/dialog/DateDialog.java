/*
 * Shows a modal date picker, with an optional time picker, set up from the DateSettings that
 * DateDialogModel derives from the mode and timestamp. The settings give the selectable range, the
 * preselected day and time, which of the day, month and year spinners stay visible, and whether a
 * time or the end of the day applies. The picked values are copied into a clone of the preselected
 * calendar only when OK is pressed, and that Calendar goes to the callback. Cancel closes the
 * dialog without calling the callback.
 */
package de.norlalin.htd.android.lib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.dialog.model.date.DateDialogModel;
import de.norlalin.htd.android.lib.dialog.model.date.DateSettings;

/**
 * Date (and time) picker built from the DateDialogModel modes: 0 birth date, 1 card expiry
 * (month/year), 2 date from today, 3/4 date and time from today, 5/6 valid-from date (6 = end of
 * day) preselecting the timestamp. OK hands the picked calendar to the callback.
 */
public final class DateDialog {

    public static AlertDialog show(final Context context, final int mode, final DateCallback callback) {
        // Shorthand that passes a timestamp of 0L to the model.
        return show(context, mode, 0L, callback);
    }

    public static AlertDialog show(final Context context, final int mode, final long timestamp,
                                   final DateCallback callback) {
        final DateDialogModel model = new DateDialogModel.DateModelBuilder()
                .setMode(mode)
                .setTimestamp(timestamp)
                .setCallback(callback)
                .build();
        final DateSettings settings = model.getSettings();

        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_date, null);
        final DatePicker datePicker = view.findViewById(R.id.date_picker);
        final TimePicker timePicker = view.findViewById(R.id.time_picker);

        // Without a selected date, the current time is preselected. This same Calendar is cloned
        // on OK, so its time zone, its milliseconds and, in date-only modes, its time of day carry
        // over into the result.
        final Calendar selected = settings.selectedDate != null ? settings.selectedDate : Calendar.getInstance();
        // Only bounds given by the settings are applied; a null bound leaves that end of the range
        // open.
        if (settings.minDate != null) {
            datePicker.setMinDate(settings.minDate.getTimeInMillis());
        }
        if (settings.maxDate != null) {
            datePicker.setMaxDate(settings.maxDate.getTimeInMillis());
        }
        datePicker.updateDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                selected.get(Calendar.DAY_OF_MONTH));
        // showsField indices 0, 1 and 2 stand for day, month and year. When the day is hidden, the
        // picker still holds a day, and that day ends up in the result.
        hideField(datePicker, settings.showsField(0), "day");
        hideField(datePicker, settings.showsField(1), "month");
        hideField(datePicker, settings.showsField(2), "year");

        timePicker.setIs24HourView(true);
        timePicker.setHour(selected.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(selected.get(Calendar.MINUTE));
        timePicker.setVisibility(settings.showTime ? View.VISIBLE : View.GONE);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Working on a clone leaves selected unchanged.
                        final Calendar result = (Calendar) selected.clone();
                        // DatePicker months are zero-based like Calendar's, so no conversion is
                        // needed.
                        result.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        if (settings.showTime) {
                            result.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                            result.set(Calendar.MINUTE, timePicker.getMinute());
                            result.set(Calendar.SECOND, 0);
                        } else if (settings.endOfDay) {
                            // Picking 3 March gives 3 March at 23:59:59. Milliseconds are not
                            // reset and keep the value from selected.
                            result.set(Calendar.HOUR_OF_DAY, 23);
                            result.set(Calendar.MINUTE, 59);
                            result.set(Calendar.SECOND, 59);
                        }
                        // Without a callback, OK only closes the dialog.
                        if (model.getCallback() != null) {
                            model.getCallback().onDateSelected(result);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Hides one spinner of the spinner-mode DatePicker (e.g. the day for a card expiry).
     */
    private static void hideField(final DatePicker picker, final boolean shown, final String name) {
        // Looks up the platform's spinner ids "day", "month" or "year" by name. If the id is not
        // found, nothing is hidden. A field is never made visible again.
        final View field = picker.findViewById(Resources.getSystem().getIdentifier(name, "id", "android"));
        if (!shown && field != null) {
            field.setVisibility(View.GONE);
        }
    }
}
