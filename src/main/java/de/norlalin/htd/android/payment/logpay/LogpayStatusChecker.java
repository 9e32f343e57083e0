/*
 * Checks the LogPay state of the device by sending two server processes through NetworkClient and
 * reporting results to callbacks. loadOrganisationFeatures fetches organisation features at most
 * once an hour per organisation id, tracked in the lastFetchTimes map of the instance.
 * checkLogpayRegistration skips the network when AppState or a stored preference already shows the
 * customer as registered. In both methods the network callback forwards progress to an optional
 * ProgressCallback and judges the outcome from AppState once the process finishes.
 */
package de.norlalin.htd.android.payment.logpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.HashMap;

public class LogpayStatusChecker {

  /**
   * Created lazily by getInstance; because the constructor is public, other instances keep their
   * own fetch-time caches.
   */
  public static LogpayStatusChecker instance;
  /**
   * Maps organisation id to the System.currentTimeMillis value recorded when its last fetch
   * finished.
   */
  public final HashMap<String,Long> lastFetchTimes = new HashMap<String,Long>();

  public LogpayStatusChecker() {}

  public static LogpayStatusChecker getInstance() {
    if(instance == null) {
      instance = new LogpayStatusChecker();
    }
    return instance;
  }

  // Call if device state has definitely changed
  public void clearFetchTimes() {
    // Empties the cache, so the next loadOrganisationFeatures call for any id goes to the network.
    lastFetchTimes.clear();
  }

  public void loadOrganisationFeatures(final Context context) {
    loadOrganisationFeatures(context, null, null);
  }

  public void loadOrganisationFeatures(final Context context, ResultCallback<Boolean> callback) {
    loadOrganisationFeatures(context, callback, null);
  }

  /**
   * The id from config item "pkvp" wins when non-empty, and otherwise the id from
   * DeviceInfo.getKvpId is used. That chosen id is the cache key and the userOrgId in the payload,
   * while orgId always carries the DeviceInfo.getKvpId value.
   */
  public void loadOrganisationFeatures(final Context context, final ResultCallback<Boolean> callback, final ProgressCallback progressCallback) {
    final String organisationId;
    String userOrganisationId = HandyTicketDatabase.getInstance(context).getConfigItem("pkvp");
    final String orgId = String.valueOf(DeviceInfo.getKvpId());

    if (StringUtils.isEmpty(userOrganisationId)) {
      organisationId = orgId;
    } else {
      organisationId = userOrganisationId;
    }

    // 60*60*1000 ms is one hour: a fetch that finished 3,599,999 ms ago still counts as fresh and
    // answers true without a request, while one that finished 3,600,000 ms ago does not.
    if(lastFetchTimes.containsKey(organisationId) && System.currentTimeMillis()-lastFetchTimes.get(organisationId) < 60*60*1000) {
      if(callback != null)
        callback.onResult(true);
      //else no update needed
      return;
    }

    String payload = "<orgId>" + orgId + "</orgId><userOrgId>" + organisationId + "</userOrgId>";
    NetworkCallback networkCallback = new NetworkCallback() {

      @Override
      public void onProgress(final String message) {
        if(progressCallback != null)
          progressCallback.onProgress(message);
      }

      @Override
      public void onProcessFinished(final String processName) {
        // The time is stored before the error check, so a finished fetch that reported an error
        // also counts as fresh for the next hour.
        lastFetchTimes.put(organisationId, System.currentTimeMillis());

        if(callback != null) {
          // Success is judged by the error text AppState holds for this reply.
          if(TextUtils.isEmpty(AppState.getErrorMessage())) {
            callback.onResult(true);
          } else {
            callback.onError();
          }
        }
      }

      @Override
      public void hideProgress() {
        if(progressCallback != null)
          progressCallback.hideProgress();
      }
    };
    IdlingContext idlingListener = null;
    // Only a context that implements IdlingContext is passed on as idling listener; any other
    // context sends null.
    if(context instanceof IdlingContext)
      idlingListener = (IdlingContext) context;
    NetworkClient.send(new Request.RequestBuilder()
        .setConnection(networkCallback)
        .setProcessName("web.FetchOrganisationFeaturesProcess")
        .setPayload(payload)
        .setForceLogin()
        .setIdlingListener(idlingListener)
        .build());
  }

  public void checkLogpayRegistration(final Context context, @NonNull final StateCallback<AppState.RegistrationState> callback) {
    checkLogpayRegistration(context, callback, null);
  }

  /**
   * Answers at once with REGISTERED when AppState or the LOGPAY_REGISTERED preference already says
   * so, and otherwise asks the server with the device PIN. Only REGISTERED is persisted, so every
   * other state leads to a new request on the next call.
   */
  public void checkLogpayRegistration(final Context context, final @NonNull StateCallback<AppState.RegistrationState> callback, final ProgressCallback progressCallback) {

    AppState.RegistrationState registrationState = AppState.getRegistrationState();

    if(registrationState == AppState.RegistrationState.REGISTERED) {
      callback.onStateChanged(registrationState);
      return;
    }

    final SharedPreferences prefs = AppSettings.getPrefs();

    // This class sets the flag only to true and never clears it, so once stored it short-circuits
    // each later check here.
    if(prefs.getBoolean("LOGPAY_REGISTERED", false)) {
      callback.onStateChanged(AppState.RegistrationState.REGISTERED);
      return;
    }

    NetworkCallback nc = new NetworkCallback() {

      @Override
      public void onProgress(final String message) {
        if(progressCallback != null)
          progressCallback.onProgress(message);
      }

      @Override
      public void onProcessFinished(final String processName) {
        // An error or an UNKNOWN state goes to onError.
        if (!TextUtils.isEmpty(AppState.getErrorMessage())
            || AppState.getRegistrationState() == AppState.RegistrationState.UNKNOWN
        ) {
          callback.onError();
          return;
        }

        if (AppState.getRegistrationState() == AppState.RegistrationState.REGISTERED) {
          prefs.edit().putBoolean("LOGPAY_REGISTERED", true).apply();
        }

        // Reached only without an error text and with a state other than UNKNOWN; that state is
        // passed to the caller as is.
        callback.onStateChanged(AppState.getRegistrationState());
      }

      @Override
      public void hideProgress() {
        if(progressCallback != null)
          progressCallback.hideProgress();
      }
    };

    IdlingContext idlingListener = null;
    if(context instanceof IdlingContext) {
      idlingListener = (IdlingContext) context;
    }
    NetworkClient.send(new Request.RequestBuilder()
        .setConnection(nc)
        .setProcessName("web.CheckCustomerRegisteredProcess")
        .setIdlingListener(idlingListener)
        .setPin(DeviceInfo.getPin())
        .build());
  }
}
