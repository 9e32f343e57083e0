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
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.bundle.registration.RegistrationBundle;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppInfo;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogpayStatus;
import de.norlalin.htd.android.payment.logpay.model.CheckoutPaymentResult;

/**
 * The LogPay pages in a WebView: the registration of a new customer (newInstance(RegistrationBundle),
 * which first asks logpay.CheckoutCustomerMethodProcess for the page) or the entry of a new payment
 * method (newInstance(String url)). The page ends at a return URL with status=SUCCESS|ERROR|CANCEL.
 * On success the stored checkout id (ID_TO_SEND) is dropped, a newly registered customer's alias
 * (accountAlias) is kept as the user id, and the screen returns to the target screen, else to the
 * one before.
 */
public class LogpayRegistrationFragment extends BaseFragment2 implements NetworkCallback {

    private WebView webView;

    public static LogpayRegistrationFragment newInstance(RegistrationBundle bundle) {
        LogpayRegistrationFragment fragment = new LogpayRegistrationFragment();
        fragment.setArguments(RegistrationBundle.toBundle(bundle));
        return fragment;
    }

    public static LogpayRegistrationFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        LogpayRegistrationFragment fragment = new LogpayRegistrationFragment();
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
                if (status == null) {
                    return false;
                }
                finish(status);
                return true;
            }
        });

        Bundle args = getArguments();
        if (args != null && args.containsKey("url")) {
            // A reply without a page needs no further entry.
            String url = args.getString("url");
            if (StringUtils.isNotEmpty(url)) {
                webView.loadUrl(url);
            } else {
                finish(LogpayStatus.SUCCESS);
            }
        } else {
            NetworkClient.send(new Request.RequestBuilder()
                    .setConnection(this)
                    .setProcessName("logpay.CheckoutCustomerMethodProcess")
                    .setPayload("<deviceId>" + AppInfo.getInstance(getContext()).getDeviceId() + "</deviceId>")
                    .setForceLogin()
                    .setIdlingListener(getIdlingHost())
                    .build());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.title_logpay_registration));
    }

    @Override
    public void onProcessFinished(String processName) {
        String error = AppState.getErrorMessage();
        if (StringUtils.isNotEmpty(error)) {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setMessage(error)
                    .setListener(new NoOpDialogListener() {
                        @Override
                        public void onAction() {
                            close(false);
                        }
                    })
                    .build());
            return;
        }
        AppSettings.getPrefs().edit().putString("ID_TO_SEND", AppState.getIdToSend()).apply();
        String redirectUrl = AppState.getRedirectUrl();
        if (StringUtils.isNotEmpty(redirectUrl) && webView != null) {
            webView.loadUrl(redirectUrl);
        } else {
            finish(LogpayStatus.SUCCESS);
        }
    }

    private void finish(LogpayStatus status) {
        if (status == LogpayStatus.SUCCESS) {
            AppSettings.getPrefs().edit().remove("ID_TO_SEND").apply();
            CheckoutPaymentResult result = AppState.getProcessResult();
            boolean registration = getArguments() == null || !getArguments().containsKey("url");
            if (registration && result != null && StringUtils.isNotEmpty(result.getAccountAlias())) {
                HandyTicketDatabase.getInstance(getActivity()).setConfigItem("uid", result.getAccountAlias());
                DeviceInfo.storeCredentials(result.getAccountAlias(), null);
                CommonDialogs.showRegisterSuccessInfo(getActivity(), new NoOpDialogListener() {
                    @Override
                    public void onAction() {
                        close(true);
                    }
                });
                return;
            }
            close(true);
        } else {
            if (status == LogpayStatus.ERROR) {
                ErrorDialog.showGeneralError(getActivity());
            }
            close(false);
        }
    }

    /**
     * Goes back to the target screen after a success, else to the screen before.
     */
    private void close(boolean success) {
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        String target = RegistrationBundle.fromBundle(getArguments()).getBackStackName();
        if (success && target != null) {
            manager.popBackStack(target, 0);
        } else {
            manager.popBackStack();
        }
    }

    @Override
    public String getScreenName() {
        return "LogpayRegistration";
    }
}
