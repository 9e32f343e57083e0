/*
 * Carries the limits, preselected date and visible fields of a date dialog, filled through
 * DateSettingsBuilder and copied into final fields by the constructor. The list and Calendar
 * objects are passed on by reference, so changing them after build() also changes the settings.
 */
package de.norlalin.htd.android.lib.dialog.model.date;

import java.util.Calendar;
import java.util.List;

/**
 * Limits and shown fields of a date dialog. Field codes: 0 day, 1 month, 2 year. A null date
 * means no limit, or today for the selected date.
 */
public final class DateSettings {
    public final Calendar maxDate;
    public final Calendar minDate;
    public final Calendar selectedDate;
    public final List<Integer> fields;
    public final boolean endOfDay;
    public final boolean showTime;

    public DateSettings(DateSettingsBuilder builder) {
        maxDate = builder.maxDate;
        minDate = builder.minDate;
        selectedDate = builder.selectedDate;
        fields = builder.fields;
        endOfDay = builder.endOfDay;
        showTime = builder.showTime;
    }

    /**
     * A null field list shows every field, while an empty list shows none. With fields [0, 2],
     * showsField(1) is false and the month is hidden. The int is boxed to Integer, so contains
     * compares by value.
     */
    public boolean showsField(int field) {
        return fields == null || fields.contains(field);
    }

    /**
     * All fields start null or false, so a fresh builder yields no limits, all fields shown, no
     * end of day and no time picker.
     */
    public static final class DateSettingsBuilder {
        public Calendar maxDate;
        public Calendar minDate;
        public Calendar selectedDate;
        public List<Integer> fields;
        public boolean endOfDay;
        public boolean showTime;

        public DateSettingsBuilder setMaxDate(Calendar maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public DateSettingsBuilder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public DateSettingsBuilder setSelectedDate(Calendar selectedDate) {
            this.selectedDate = selectedDate;
            return this;
        }

        public DateSettingsBuilder setFields(List<Integer> fields) {
            this.fields = fields;
            return this;
        }

        /**
         * The picked day ends at 23:59:59.
         */
        public DateSettingsBuilder setEndOfDay(boolean endOfDay) {
            this.endOfDay = endOfDay;
            return this;
        }

        /**
         * A time picker follows the date.
         */
        public DateSettingsBuilder setShowTime(boolean showTime) {
            this.showTime = showTime;
            return this;
        }

        public DateSettings build() {
            return new DateSettings(this);
        }
    }
}
