package de.norlalin.htd.android.lib.api.config;

import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.util.AppContextHolder;

/**
 * Web pages of the ticket server, next to its request endpoint (AppConfig "endpoint"): with the
 * endpoint "http://host/mservice" the info pages lie under "http://host/info/".
 */
public final class WebUrls {

    private WebUrls() {
    }

    private static String getInfoBase() {
        String endpoint = AppConfig.getInstance(AppContextHolder.getContext()).getEndpoint();
        return endpoint.substring(0, endpoint.lastIndexOf('/') + 1) + "info/";
    }

    /**
     * The page describing the payment methods.
     */
    public static String getInfoUrl() {
        return getInfoBase() + "zahlverfahren.html";
    }

    /**
     * The Monheim-Pass information in the given language, e.g. "de".
     */
    public static String getLocalizedInfoUrl(String language) {
        return getInfoBase() + "monheim-pass_" + language + ".html";
    }
}
