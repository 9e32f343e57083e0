package de.norlalin.htd.android.lib.api;

import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.util.AppContextHolder;

/**
 * How the app talks to the server. Only in test mode (manifest meta-data "testMode") may the
 * request encoding be switched off.
 */
public final class ApiSettings {

    private ApiSettings() {
    }

    public static boolean isTestMode() {
        return AppConfig.getInstance(AppContextHolder.getContext()).isTestMode();
    }
}
