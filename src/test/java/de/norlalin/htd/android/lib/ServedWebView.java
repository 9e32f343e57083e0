package de.norlalin.htd.android.lib;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test shadow of WebView that asks the server for the page as a browser would: when the URL
 * answers 200, the page's clients hear that it has loaded (progress 100, onPageFinished).
 * Use with {@code @Config(shadows = ServedWebView.class)}.
 */
@Implements(WebView.class)
public class ServedWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(final String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        final String[] redirect = new String[1];
        final int status = status(url, redirect);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (redirect[0] != null) {
                    // The server sends the browser on: the page's client may take the new address.
                    if (getWebViewClient() == null || !override(getWebViewClient(), view, redirect[0])) {
                        view.loadUrl(redirect[0]);
                    }
                } else if (status == 200) {
                    if (getWebChromeClient() != null) {
                        getWebChromeClient().onProgressChanged(view, 100);
                    }
                    if (getWebViewClient() != null) {
                        getWebViewClient().onPageFinished(view, url);
                    }
                }
            }
        });
    }

    /**
     * Taps the link with this text on the page the view shows, as a user would: the page's client
     * may take the address (shouldOverrideUrlLoading), else the view loads it. False when the page
     * has no such link.
     */
    public static boolean followLink(WebView view, String text) {
        String url = view.getUrl();
        Matcher link;
        try (InputStream in = new URL(url).openStream()) {
            link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>")
                    .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        if (!link.find()) {
            return false;
        }
        String target = link.group(1).replace("&amp;", "&");
        WebViewClient client = Shadow.<ServedWebView>extract(view).getWebViewClient();
        if (client == null || !override(client, view, target)) {
            view.loadUrl(target);
        }
        return true;
    }

    /** Asks the page's client whether it takes the address, as WebView does from API 24 on (the request form). */
    static boolean override(WebViewClient client, WebView view, final String url) {
        return client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        });
    }

    /** The status of the URL's answer; a redirect's address goes into redirect[0]. */
    static int status(String url, String[] redirect) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            try {
                redirect[0] = connection.getHeaderField("Location");
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
