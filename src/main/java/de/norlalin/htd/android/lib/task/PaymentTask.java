package de.norlalin.htd.android.lib.task;

import android.app.Activity;
import android.app.Dialog;

import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ProcessResponse;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * Sends one web.RegisterProzess with the registration data and reports the kvpConfig reply to the
 * callback: a transport or server error goes to onError, an err text in the reply (the number
 * belongs to a registered customer) to onRetry, anything else to onSuccess with the procref. The
 * progress dialog handed in is dismissed when the reply is there.
 */
public class PaymentTask implements NetworkCallback {

    public final Activity activity;
    public final TaskCallback callback;
    public final RegistrationData regData;
    public final Dialog progressDialog;

    public PaymentTask(Activity activity, TaskCallback callback, RegistrationData regData, Dialog progressDialog) {
        this.activity = activity;
        this.callback = callback;
        this.regData = regData;
        this.progressDialog = progressDialog;
    }

    public void execute() {
        NetworkClient.send(new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("web.RegisterProzess")
                .setPayload(regData.toXml(true))
                .setForceLogin()
                .setIdlingListener(activity instanceof IdlingContext ? (IdlingContext) activity : null)
                .build());
    }

    @Override
    public void onProgress(String processName) {
        // The caller shows the progress dialog before the task starts.
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onProcessFinished(String processName) {
        String error = AppState.getErrorMessage();
        ProcessResponse response = AppState.getProcessResponse();
        if (StringUtils.isNotBlank(error)) {
            callback.onError(error);
        } else if (response != null && StringUtils.isNotBlank(response.getError())) {
            callback.onRetry();
        } else {
            callback.onSuccess(response != null ? response.getProcRef() : "");
        }
    }
}
