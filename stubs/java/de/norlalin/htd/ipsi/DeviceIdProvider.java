// Stand-in for the separate IPSI device-binding module (not available), written from its callers: identifies this device by its Android ID.
package de.norlalin.htd.ipsi;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

public final class DeviceIdProvider {

    private DeviceIdProvider() {
    }

    /**
     * The device id as the request element the purchase payload embeds, e.g.
     * "<deviceId>9774d56d682e549c</deviceId>".
     */
    public static String getDeviceId(Context context) {
        return "<deviceId>" + androidId(context) + "</deviceId>";
    }

    /**
     * Whether the device can be identified, which payment with a device binding needs.
     */
    public static boolean isAvailable(Activity activity) {
        return androidId(activity).length() > 0;
    }

    private static String androidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
