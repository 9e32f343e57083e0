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
        return resolve("info/");
    }

    /**
     * The address as given, or, without a scheme, the page of the ticket server at that path (e.g.
     * "info/abo_agb.html").
     */
    public static String resolve(String url) {
        String endpoint = AppConfig.getInstance(AppContextHolder.getContext()).getEndpoint();
        return url.contains("://") ? url : endpoint.substring(0, endpoint.lastIndexOf('/') + 1) + url;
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
