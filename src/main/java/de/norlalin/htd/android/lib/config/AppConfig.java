package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.norlalin.htd.android.lib.util.LogHelper;

/**
 * Build settings of the app, read once from the &lt;meta-data&gt; entries of the manifest's
 * &lt;application&gt;. A missing entry gives the default noted at its getter.
 */
public final class AppConfig {

    private static AppConfig instance;

    public final Bundle metaData;

    private AppConfig(Context context) {
        Bundle data = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            data = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logErrorException("AppConfig", "application info missing", e);
        }
        metaData = data != null ? data : new Bundle();
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }

    private boolean getFlag(String key, boolean dflt) {
        Object value = metaData.get(key);
        return value == null ? dflt : Boolean.parseBoolean(value.toString());
    }

    private String getText(String key, String dflt) {
        Object value = metaData.get(key);
        return value == null ? dflt : value.toString();
    }

    /**
     * "endpoint": URL of the ticket server; "" (none) lets the tariff's server URL be used.
     */
    public String getEndpoint() {
        return getText("endpoint", "");
    }

    /**
     * "tarifVersion": the tariff structure version the app understands (default "1.0.0").
     */
    public String getTarifStructureVersion() {
        return getText("tarifVersion", "1.0.0");
    }

    /**
     * "saveLogs": whether log files may be written at all (default false).
     */
    public boolean isSaveLogsEnabled() {
        return getFlag("saveLogs", false);
    }

    /**
     * "customLogin": login screen with the alternative registration and payment text (default
     * false).
     */
    public boolean isCustomLogin() {
        return getFlag("customLogin", false);
    }

    /**
     * "registrationAllowed": new users may register in the app (default true).
     */
    public boolean isRegistrationAllowed() {
        return getFlag("registrationAllowed", true);
    }

    /**
     * "appConfigVisible": the settings list the app configuration entry (default false).
     */
    public boolean isAppConfigVisible() {
        return getFlag("appConfigVisible", false);
    }

    /**
     * "dataDeletionAllowed": the settings offer deleting all data (default true).
     */
    public boolean isDataDeletionAllowed() {
        return getFlag("dataDeletionAllowed", true);
    }

    /**
     * "restartToWelcome": after deleting all data the region selection opens instead of the app
     * closing (default true).
     */
    public boolean isRestartToWelcome() {
        return getFlag("restartToWelcome", true);
    }

    /**
     * "downloadLogo": a tariff update also fetches the region logo (default true).
     */
    public boolean shouldDownloadLogo() {
        return getFlag("downloadLogo", true);
    }

    /**
     * "abonementEnabled": subscriptions are offered in the product list (default false).
     */
    public boolean isAbonementEnabled() {
        return getFlag("abonementEnabled", false);
    }

    /**
     * "topsellersEnabled": the product list offers the location-based top sellers (default
     * false).
     */
    public boolean isTopsellersEnabled() {
        return getFlag("topsellersEnabled", false);
    }

    /**
     * "testMode": a test build, which may send requests unencoded (default false).
     */
    public boolean isTestMode() {
        return getFlag("testMode", false);
    }

    /**
     * "buyingDisabled": tickets can be selected but not bought (default false).
     */
    public boolean isBuyingDisabled() {
        return getFlag("buyingDisabled", false);
    }
}
