/*
 * Answers whether a runtime permission is currently granted to the app, through ContextCompat; it
 * only checks and never asks the user.
 */
package de.norlalin.htd.android.lib.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
