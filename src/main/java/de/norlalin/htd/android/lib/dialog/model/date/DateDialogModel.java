package de.norlalin.htd.android.lib.dialog.model.date;

import de.norlalin.htd.android.lib.callback.DateCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Represents a model for a date dialog.
 * This class extends the DialogModel class and includes additional properties for date settings and callback handling.
 */
public final class DateDialogModel extends DialogModel {
    /**
     * Can be null when the builder's mode matches no case in createSettings.
     */
    public final DateSettings settings;
    public final DateCallback callback;

    /**
     * Constructs a new instance of the DateDialogModel from the DateModelBuilder.
     *
     * @param builder The DateModelBuilder used to construct the DateDialogModel.
     */
    public DateDialogModel(DateModelBuilder builder) {
        super(builder);
        // Only createSettings below uses the mode.
        DateModelBuilder.getMode(builder);

        // Bounds come from Calendar.getInstance() at construction time, not at display time. A
        // model kept for long keeps its original "today".
        this.settings = DateModelFactory.createSettings(DateModelBuilder.getMode(builder), DateModelBuilder.getTimestamp(builder));
        this.callback = DateModelBuilder.getCallback(builder);
    }

    /**
     * Gets the date settings for the date dialog.
     *
     * @return The date settings.
     */
    public DateSettings getSettings() {
        return settings;
    }

    /**
     * Gets the callback for handling date-related events.
     *
     * @return The date callback.
     */
    public DateCallback getCallback() {
        return callback;
    }

    /**
     * Represents a model builder for creating DateDialogModel instances.
     */
    public static final class DateModelBuilder extends DialogModelBuilder {
        /**
         * Default 0 selects the settings with today as the maximum date.
         */
        public int mode = 0;
        public DateCallback callback;
        /**
         * 0 means "no timestamp". Only modes 5 and 6 read it.
         */
        public long timestamp = 0L;


        /**
         * Sets the mode for the date dialog.
         *
         * @param mode The mode to set.
         * @return The DateModelBuilder for method chaining.
         */
        public DateModelBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * Sets the callback for handling date-related events.
         *
         * @param callback The callback to set.
         * @return The DateModelBuilder for method chaining.
         */
        public DateModelBuilder setCallback(DateCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Only modes 5 and 6 use this value. Passing 0 keeps the current time as the preselection.
         */
        public DateModelBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public DateDialogModel build() {
            return new DateDialogModel(this);
        }

        /**
         * Gets the mode of the date dialog.
         *
         * @param builder The DateModelBuilder.
         * @return The mode.
         */
        public static int getMode(DateModelBuilder builder) {
            return builder.mode;
        }

        /**
         * Gets the callback for handling date-related events.
         *
         * @param builder The DateModelBuilder.
         * @return The date callback.
         */
        public static DateCallback getCallback(DateModelBuilder builder) {
            return builder.callback;
        }

        /**
         * Gets the long timestamp for handling date-related events.
         *
         * @param builder The DateModelBuilder.
         * @return The long timestamp.
         */
        public static long getTimestamp(DateModelBuilder builder) {
            return builder.timestamp;
        }

    }

    /**
     * Inner factory class for creating DateSettings objects.
     */
    public static final class DateModelFactory {

        /**
         * Creates the appropriate DateSettings object based on the provided mode.
         *
         * @param mode The mode specifying the type of DateSettings object to create.
         * @return The created DateSettings object, or null for an unknown mode.
         */
        public static DateSettings createSettings(int mode, long timestamp) {
            // Any mode outside 0 to 6 falls through and returns null, so callers must handle a
            // null result.
            DateSettings settings = null;

            switch (mode) {
                case 0:
                    // Latest date today, preselected date sixteen years back
                    settings = new DateSettings.DateSettingsBuilder()
                            .setMaxDate(Calendar.getInstance())
                            .setSelectedDate(getDateSixteenYearsAgo())
                            .setFields(Arrays.asList(0,
                                    1,
                                    2))
                            .build();
                    break;
                // This mode is the only one that passes just the field values 1 and 2.
                case 1:
                    settings = new DateSettings.DateSettingsBuilder()
                            .setMinDate(Calendar.getInstance())
                            .setFields(Arrays.asList(1,
                                    2))
                            .build();
                    break;
                case 2:
                    settings = new DateSettings.DateSettingsBuilder()
                            .setMinDate(Calendar.getInstance())
                            .setFields(Arrays.asList(0,
                                    1,
                                    2))
                            .build();
                    break;
                // Modes 3 and 4 produce identical settings.
                case 3:
                case 4:
                    settings = new DateSettings.DateSettingsBuilder()
                            .setMinDate(Calendar.getInstance())
                            .setFields(Arrays.asList(0,
                                    1,
                                    2))
                            .setEndOfDay(true)
                            .setShowTime(true)
                            .build();
                    break;
                case 5:
                case 6:
                    // Preselect the given timestamp, if any
                    Calendar defaultSelectedDate = Calendar.getInstance();
                    // Epoch millisecond 0 is indistinguishable from "unset", so it can never be
                    // preselected.
                    if (timestamp != 0L) {
                        defaultSelectedDate.setTimeInMillis(timestamp);
                    }
                    // The selected date may lie before the minimum date when the timestamp is in
                    // the past. The builder gets both values unchanged.
                    settings = new DateSettings.DateSettingsBuilder()
                            .setSelectedDate(defaultSelectedDate)
                            .setMinDate(Calendar.getInstance())
                            .setFields(Arrays.asList(0,
                                    1,
                                    2
                            ))
                            .setEndOfDay(mode == 6)
                            .setShowTime(false)
                            .build();
                    break;
            }
            return settings;
        }


        /**
         * Gets a Calendar instance representing the date sixteen years ago.
         *
         * @return The date sixteen years ago.
         */
        public static Calendar getDateSixteenYearsAgo() {
            // Keeps the current day, month and time of day and only moves the year back by 16. For
            // example, a current year of 2030 gives 2014.
            Calendar date = Calendar.getInstance();
            date.add(Calendar.YEAR, -16);
            return date;
        }

    }
}
