package de.norlalin.htd.android.lib.util;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * The language the app's resources are shown in.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    public static Locale getLocale(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }
}
