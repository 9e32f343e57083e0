/*
 * Static checks of a KVP number against two fixed code lists and single values. The active KVP
 * comes from the preference key ACTIVE_KVP, which reads as 0 when unset and so matches neither
 * list. matchesCurrentId and the 44/54 shortcuts compare against DeviceInfo's id instead.
 */
package de.norlalin.htd.android.lib.kvp;

import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.DeviceInfo;

import java.util.Arrays;
import java.util.Collection;

public final class KvpCodes {

    /**
     * Membership boxes the int argument and compares by Integer equality, so for example
     * inCodes(6015) is true.
     */
    public final static Collection<Integer> codes = Arrays.asList(38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 54, 55, 57, 58, 59, 60, 61, 155, 156, 6015, 6222);
    public final static Collection<Integer> altCodes = Arrays.asList(38, 6503);

    public static boolean matchesCurrentId(long id) {
        return DeviceInfo.getKvpId() == id;
    }

    public static boolean isAltCodeActive() {
        return inAltCodes(getActiveKvp());
    }

    public static boolean is44Active() {
        return matchesCurrentId(44L);
    }

    public static boolean isCodeActive() {
        return inCodes(getActiveKvp());
    }

    public static boolean is54Active() {
        return matchesCurrentId(54L);
    }

    public static int getActiveKvp() {
        return AppSettings.getPrefs().getInt("ACTIVE_KVP", 0);
    }

    public static boolean inAltCodes(int kvp) {
        return altCodes.contains(kvp);
    }

    public static boolean inCodes(int kvp) {
        return codes.contains(kvp);
    }

    public static boolean isCode104(int kvp) {
        return kvp == 104;
    }
}
