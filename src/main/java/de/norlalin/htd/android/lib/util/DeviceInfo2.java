package de.norlalin.htd.android.lib.util;

/**
 * The organisation (transit association, "KVP") and product variant the app works with. Until one
 * is set, the stored active organisation (ACTIVE_KVP) counts.
 */
public final class DeviceInfo2 {

    private static Integer kvpId;
    private static int pvId = 0;

    private DeviceInfo2() {
    }

    public static int getKvpId() {
        return kvpId != null ? kvpId : AppSettings.getActiveKvp();
    }

    public static void setKvpId(Integer id) {
        kvpId = id;
    }

    public static int getPvId() {
        return pvId;
    }

    public static void setPvId(Integer id) {
        pvId = id == null ? 0 : id;
    }
}
