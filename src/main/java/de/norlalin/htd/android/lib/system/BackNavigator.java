package de.norlalin.htd.android.lib.system;

import de.norlalin.htd.android.lib.BaseFragment2;

/**
 * Implemented by the host activity: back navigation and the one fragment that handles back itself.
 */
public interface BackNavigator {
    void onBackPressed();

    /**
     * While set, a back press goes to the fragment's {@link BaseFragment2#logBackPressed()}.
     */
    void setActiveFragment(BaseFragment2 fragment);

    void clearActiveFragment();
}
