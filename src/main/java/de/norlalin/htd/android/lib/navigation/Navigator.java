package de.norlalin.htd.android.lib.navigation;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.navigation.bundle.switch2fragments.SwitchFragmentsBundle;

/**
 * Implemented by the host activity: switches the screen shown in its fragment container.
 */
public interface Navigator {
    /**
     * Shows the fragment and puts it on the back stack under its class name.
     */
    void showFragment(Fragment fragment);

    void showFragment(Fragment fragment, SwitchFragmentsBundle bundle);

    /**
     * Marks the named page as the one shown.
     */
    void showPage(String page);

    /**
     * Shows the screen for a menu or tab key (an R.id, an R.string or one of the numeric keys).
     */
    void navigateTo(int key);

    void navigateTo(int key, Bundle arguments);

    void openUrl(String url);

    void setTitle(int titleId);
}
