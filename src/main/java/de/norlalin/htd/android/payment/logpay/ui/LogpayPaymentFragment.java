/*
 * Loads the given LogPay registration page in a WebView and watches every navigation. A URL that
 * ThreeDSecureDialog.readStatus recognises as a return address ends the screen with its status,
 * and any other URL loads normally. Ending removes the stored ID_TO_SEND preference on success,
 * shows a general error dialog on error, and pops the back stack for every status.
 */
package de.norlalin.htd.android.payment.logpay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import de.norlalin.htd.android.lib.BaseFragment2;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogpayStatus;

/**
 * The LogPay page in a WebView on which a new payment method is entered (newInstance(String url)).
 * The page ends at a return URL with status=SUCCESS|ERROR|CANCEL. On success the stored checkout id
 * (ID_TO_SEND) is dropped, and the screen returns to the one before.
 */
public class LogpayPaymentFragment extends BaseFragment2 {

    private WebView webView;

    public static LogpayPaymentFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        LogpayPaymentFragment fragment = new LogpayPaymentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_logpay_web, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.logpay_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogpayStatus status = ThreeDSecureDialog.readStatus(url);
                // Returning false lets the WebView follow ordinary links itself. Returning true
                // after finish keeps the return URL from being loaded.
                if (status == null) {
                    return false;
                }
                finish(status);
                return true;
            }
        });

        // A reply without a page needs no further entry.
        String url = getArguments() != null ? getArguments().getString("url") : null;
        // With no url argument, or an empty one, nothing is loaded and the screen closes at once
        // as a success.
        if (StringUtils.isNotEmpty(url)) {
            webView.loadUrl(url);
        } else {
            finish(LogpayStatus.SUCCESS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.title_logpay_registration));
    }

    private void finish(LogpayStatus status) {
        // CANCEL matches neither branch: it leaves the preference in place, shows nothing, and
        // only closes the screen.
        if (status == LogpayStatus.SUCCESS) {
            AppSettings.getPrefs().edit().remove("ID_TO_SEND").apply();
        } else if (status == LogpayStatus.ERROR) {
            ErrorDialog.showGeneralError(getActivity());
        }
        FragmentManager manager = getFragmentManager();
        // The manager is null once the fragment is no longer attached, and then nothing is popped.
        if (manager != null) {
            // Popping returns to the screen that opened this one, whatever the status.
            manager.popBackStack();
        }
    }

    @Override
    public String getScreenName() {
        return "LogpayRegistration";
    }
}
