package de.norlalin.htd.android.lib.util;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no Activity at hand. BaseActivity hands the
 * application over in onCreate; before that getContext returns null.
 */
public final class AppContextHolder {

    private static Context context;

    private AppContextHolder() {
    }

    public static void setApplication(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
