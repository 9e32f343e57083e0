package de.norlalin.htd.android.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig;

/**
 * Facts about the installed app and the device, as sent in every request and shown in the
 * version info.
 */
public final class AppInfo {

    private static AppInfo instance;

    public final Context context;
    public final String versionName;
    public final int versionCode;

    private AppInfo(Context context) {
        this.context = context;
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.logErrorException("AppInfo", "package info missing", e);
        }
        versionName = info != null && info.versionName != null ? info.versionName : "";
        versionCode = info != null ? info.versionCode : 0;
    }

    public static synchronized AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts the app anew from its launcher screen, on a cleared task.
     */
    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            LogHelper.logError("AppInfo", "no launcher activity");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * The build number, sent next to the version name.
     */
    public String getExternalVersion() {
        return String.valueOf(versionCode);
    }

    /**
     * The Android ID, which identifies this device towards the server.
     */
    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceType() {
        return "Android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The tariff structure version the app works with: the one stored by the last update, else
     * the configured one.
     */
    public String getStructureVersion() {
        String stored = AppSettings.getPrefs().getString("TARIF_STRUKTUR_VERSION", "");
        return StringUtils.isNotEmpty(stored) ? stored : AppConfig.getInstance(context).getTarifStructureVersion();
    }

    /**
     * Device and user details for the version info: device, Android version, device id and the
     * registered mobile number.
     */
    public String getDeviceInfo(Context ctx) {
        return ctx.getString(R.string.lbl_device_info, getDeviceName(), getOsVersion(), getDeviceId(),
                AppSettings.getPrefs().getString("REG_MOB", ""));
    }
}
