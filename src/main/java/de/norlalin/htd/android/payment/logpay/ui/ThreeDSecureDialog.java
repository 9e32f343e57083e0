package de.norlalin.htd.android.payment.logpay.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogpayStatus;
import de.norlalin.htd.android.payment.logpay.ThreeDSecureCallback;

/**
 * Shows the payment provider's 3-D Secure page. The page ends at a return URL whose query holds
 * status=SUCCESS|ERROR|CANCEL (and payId); the dialog then closes and reports the status.
 * Closing the dialog before that reports CANCEL.
 */
public class ThreeDSecureDialog extends DialogFragment {

    private final String url;
    private final ThreeDSecureCallback callback;
    private boolean reported = false;

    public ThreeDSecureDialog(String url, ThreeDSecureCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Used by the system when it recreates the screen; the callback is lost then, so the
     * recreated dialog closes at once.
     */
    public ThreeDSecureDialog() {
        this(null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (url == null) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * The status a LogPay return URL carries, or null for any other page.
     */
    public static LogpayStatus readStatus(String url) {
        String status = Uri.parse(url).getQueryParameter("status");
        if (status != null) {
            for (LogpayStatus value : LogpayStatus.values()) {
                if (value.name().equalsIgnoreCase(status)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * The payment id in a return URL; without one the id of the last checkout.
     */
    public static String readPayId(String url) {
        String payId = Uri.parse(url).getQueryParameter("payId");
        return StringUtils.isEmpty(payId) ? AppState.getIdToSend() : payId;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                LogpayStatus status = readStatus(target);
                if (status == null) {
                    return false;
                }
                report(readPayId(target), status);
                dismissAllowingStateLoss();
                return true;
            }
        });
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (url != null) {
            webView.loadUrl(url);
        }
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        report(AppState.getIdToSend(), LogpayStatus.CANCEL);
    }

    private void report(String payId, LogpayStatus status) {
        if (!reported && callback != null) {
            reported = true;
            callback.onResult(payId, status);
        }
    }
}
