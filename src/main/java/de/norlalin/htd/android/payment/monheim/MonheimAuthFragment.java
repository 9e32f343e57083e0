/*
 * Shows a WebView that loads the URL given to newInstance and watches its navigation for the
 * portal's redirect paths. A URL containing the success path notifies the MonheimAuthCallback and
 * pops the back stack. The error path shows a general error dialog and pops. A main-frame HTTP
 * error from a monheim-pass host also closes the screen. Cookies are cleared before each load, so
 * the login never starts with cookies from an earlier session.
 */
package de.norlalin.htd.android.payment.monheim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.util.StringUtils;

public class MonheimAuthFragment extends BaseFragment2 {

    /**
     * Set directly by newInstance. After the fragment is recreated it is null until the success
     * redirect restores it from the target fragment.
     */
    private MonheimAuthCallback listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_monheim_auth, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every WebView cookie is removed before the page loads. Passing null means no completion
        // callback is wanted.
        CookieSyncManager.createInstance(getContext());
        CookieManager.getInstance().removeAllCookies(null);
        WebView webView = view.findViewById(R.id.monheim_webview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The path is matched as a substring anywhere in the URL, so a query string or any
                // host carrying it also counts. Returning true stops the WebView from loading the
                // redirect target itself.
                if (url.contains("/portals/mhp_redirect/success")) {
                    // The lookup only succeeds when the target fragment implements the callback.
                    // Otherwise the success redirect still closes the screen without notifying
                    // anyone.
                    if (listener == null && getTargetFragment() instanceof MonheimAuthCallback) {
                        listener = (MonheimAuthCallback) getTargetFragment();
                    }
                    if(listener != null) {
                        listener.onAuthSuccess();
                    }
                    // Closing pops the top entry of the back stack. With no fragment manager
                    // attached, the screen stays open.
                    closeFragment();
                    return true;
                } else if (url.contains("/portals/mhp_redirect/error")) {
                    ErrorDialog.showGeneralError(getActivity());
                    closeFragment();
                    return true;
                }
                // Any other URL loads normally inside the WebView.
                return false;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only HTTP errors of the page itself from hosts containing "monheim-pass" close the
                // screen. Errors of its parts (images, scripts) and from other hosts are ignored.
                String host = request.getUrl().getHost();
                if(request.isForMainFrame() && !StringUtils.isEmpty(host) && host.contains("monheim-pass")) {
                    closeFragment();
                    ErrorDialog.showGeneralError(getActivity());
                }
            }
        });
        // Loads the stored URL, or an empty string when no arguments were set.
        webView.loadUrl(getAuthUrl());
    }

    /**
     * Only the URL goes into the arguments. A callback that is a fragment is also kept as the
     * target fragment, so it is found again when this screen is recreated.
     */
    public static MonheimAuthFragment newInstance(String authUrl, MonheimAuthCallback listener) {
        Bundle args = new Bundle();
        args.putString("authUrl", authUrl);
        MonheimAuthFragment fragment = new MonheimAuthFragment();
        fragment.listener = listener;
        if (listener instanceof Fragment) {
            fragment.setTargetFragment((Fragment) listener, 0);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the authUrl argument, or null when the bundle lacks that key.
     */
    private String getAuthUrl() {
        if(getArguments() == null)
            return "";
        else
            return getArguments().getString("authUrl");
    }


    private void closeFragment() {
        FragmentManager fm = getFragmentManager();
        if(fm != null) {
            fm.popBackStack();
        }
    }

    @Override
    public String getScreenName() {
        return "MonheimAuthFragment";
    }


}
