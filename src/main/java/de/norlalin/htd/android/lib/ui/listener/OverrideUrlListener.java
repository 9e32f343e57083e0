package de.norlalin.htd.android.lib.ui.listener;

/**
 * Lets the owner of a WebView open some URLs itself instead of loading them in the view.
 */
public interface OverrideUrlListener {

    /**
     * @return true when the URL should not be loaded in the WebView but go to onOverrideUrl
     */
    boolean shouldOverrideUrl(String url);

    void onOverrideUrl(String url);
}
