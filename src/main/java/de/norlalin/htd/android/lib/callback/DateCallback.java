package de.norlalin.htd.android.lib.callback;

import java.util.Calendar;

/**
 * A date was picked.
 */
public interface DateCallback {
    void onDateSelected(Calendar date);
}
