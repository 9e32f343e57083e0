package de.norlalin.htd.android.lib;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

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
        if (status(url) == 200) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getWebChromeClient() != null) {
                        getWebChromeClient().onProgressChanged(view, 100);
                    }
                    if (getWebViewClient() != null) {
                        getWebViewClient().onPageFinished(view, url);
                    }
                }
            });
        }
    }

    static int status(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
