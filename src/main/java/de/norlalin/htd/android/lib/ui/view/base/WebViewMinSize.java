/*
 * Wraps a WebView with its scroll bars hidden, loads URLs into it and passes two of its events to
 * optional callbacks. onInflate finds the WebView in the layout named by getLayoutId. It then
 * installs a WebViewClient that asks the override listener about each navigation and tells the
 * finished listener when a page is done. Both listeners are read when each event fires, so they
 * can be set or replaced after inflation.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.listener.OverrideUrlListener;

public class WebViewMinSize extends InflatedFrameLayout {
    private WebView webView;
    private PageFinishedListener listener;
    private OverrideUrlListener overrideUrlListener;

    public WebViewMinSize(@NonNull Context context) {
        super(context);
    }

    public WebViewMinSize(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewMinSize(@NonNull Context context, @Nullable AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInflate(View v, AttributeSet attrs) {
        // The layout must contain a WebView with this id, and loadUrl uses this field, so loadUrl
        // must not be called before inflation.
        webView = v.findViewById(R.id.web_view_fix_size);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // notify the listener when the page has finished loading
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation is taken over only when a listener is set and accepts the URL. The
                // listener then handles the URL, and returning true keeps the WebView from loading
                // it.
                if (overrideUrlListener != null && overrideUrlListener.shouldOverrideUrl(url)) {
                    overrideUrlListener.onOverrideUrl(url);
                    return true;
                }
                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished();
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_web_min_size;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public interface PageFinishedListener {
        public void onPageFinished();
    }

    /**
     * Despite its name, this sets only the page-finished callback, and passing null stops the
     * notifications.
     */
    public void setWebClient(PageFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null lets the WebView load every URL itself.
     */
    public void setOverrideUrlListener(OverrideUrlListener overrideUrlListener) {
        this.overrideUrlListener = overrideUrlListener;
    }
}
