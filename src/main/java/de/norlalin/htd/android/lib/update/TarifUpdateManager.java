/*
 * Downloads a tarif and its assets from the server as a chain of requests, each answered through
 * onProcessFinished. checkVersion asks for the tarif version. When the stored ACTIVE_TM_VERSION
 * differs from the product version and no error is recorded, the active tarif is deleted and
 * startDownload begins the chain; otherwise the listener is told at once. startDownload sets
 * pendingRequests and sends the tarife request, and each finished download lowers the counter and
 * sends the next request until the end informs the TarifUpdateListener and then every registered
 * UpdateListener. The silent and foreground flags shape every request: a run that is not silent
 * disables encryption, and foreground makes download requests cacheable.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.ProductConfig;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TarifUpdateManager implements NetworkCallback {

    /**
     * Reason handed unchanged to each UpdateListener when a download chain ends.
     */
    public enum UpdateTrigger {
        FROM_BACKGROUND,
        APP_START,
        REGION_CHANGED,
        UPDATE_CLICK;
    }

    public String logTag = "TarifUpdateManager";
    /**
     * Notified only when the full download chain ends in onProcessFinished, not on the early exits
     * through informListener in the version check or in downloadStyleInfo.
     */
    public List<UpdateListener> listeners = new ArrayList<UpdateListener>();
    public Context context = null;
    public Display display = null;
    /**
     * Passed on to every download; when false, each request built here has encryption disabled.
     */
    public boolean silent = false;
    /**
     * When true, the download requests are cacheable; checkVersion marks its request cacheable
     * either way.
     */
    public boolean foreground = false;
    public TarifUpdateListener listener = null;
    /**
     * Dialog from the last onProgress call; hideProgress dismisses it but keeps the reference.
     */
    public Dialog progressDialog;
    /**
     * Downloads still expected in the chain; it is 0 until startDownload sets it to 5 or 4.
     */
    public int pendingRequests = 0;


    /**
     * Passed to UpdateListener.onUpdateTriggered and stays null unless setTrigger is called.
     */
    public UpdateTrigger trigger;

    public TarifUpdateManager(Context context, Display display, TarifUpdateListener listener, boolean silent, boolean foreground) {
        this.context = context;
        this.display = display;
        this.listener = listener;
        this.silent = silent;
        this.foreground = foreground;
    }

    /**
     * Sends the version request with the kvpId from DeviceInfo as an XML attribute, under the
     * process name that onProcessFinished checks first.
     */
    public void checkVersion() {
        String version = "<getVersion kvpId=\"" + DeviceInfo.getKvpId() + "\"/>";
        Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.TarifVersionProzess")
                .setPayload(version)
                .setCacheable()
                .setIdlingListener(getIdlingContext());

        // Same rule as in every request here: a run that is not silent sends unencrypted, while a
        // silent one keeps the builder's default.
        if (!silent) {
            requestBuilder.disableEncryption();
        }

        Request request = requestBuilder.build();

        NetworkClient.send(request);
    }

    /**
     * Asks for a template sized to the given display's current width and height, so 1080 by 1920
     * gives width="1080" height="1920"; it uses the parameters, not the fields of the same names.
     */
    public final void downloadTemplate(Display display, int kvpId, boolean silent) {
        String template = "<downloadTemplate width=\"" + display.getWidth() + "\" height=\"" + display.getHeight() + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>";

        Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload(template)
                .setIdlingListener(getIdlingContext());

        if (foreground) {
            requestBuilder.setCacheable();
        }

        if (!silent) {
            requestBuilder.disableEncryption();
        }

        Request request = requestBuilder.build();

        NetworkClient.send(request);
    }

    /**
     * Reports the end of a run to the single TarifUpdateListener; with a null listener it only
     * logs.
     */
    public final void informListener() {
        LogHelper.logInfo(logTag, "informListener()");

        if (listener != null) {
            String message = AppState.getPendingMessage();

            // A pending message that is null or empty counts as none, so onFinished is chosen.
            if (message != null && message.length() != 0) {
                listener.onFinishedWithMessage(message);
            } else {
                listener.onFinished();
            }
        }

    }

    @Override
    public void hideProgress() {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onProgress(String arg) {
        // Dismissing first means a repeated progress event does not leave an older dialog showing.
        hideProgress();

        progressDialog = DialogHelper.showProgressDialog(context);
    }

    public void addListener(UpdateListener updateListener) {
        listeners.add(updateListener);
    }

    @Override
    public void onProcessFinished(String name) {
        // Only the two process names sent by this class are handled; any other name is ignored.
        if (name.compareTo("generic.TarifVersionProzess") == 0) {

            SharedPreferences prefs = AppSettings.getPrefs();
            // Read with an empty default, so a device that never stored a version compares unequal
            // to any non-empty product version and downloads.
            String currVer = prefs.getString("ACTIVE_TM_VERSION", "");


            String appVer = ProductConfig.getInstance(context).getVersion();

            LogHelper.logInfo(logTag, "currVer (Server):" + currVer);
            LogHelper.logInfo(logTag, "currVer (App):" + ProductConfig.getInstance(context).getVersion());

            // Version geaendert - alle offline Daten koennen geloescht werden! A check without an
            // answer (offline, error reply) keeps the stored tariff.
            if (StringUtils.isEmpty(AppState.getErrorMessage()) && appVer.compareTo(currVer) != 0) {

                // The old active tarif is removed before the new one is fetched; a missing
                // ACTIVE_KVP passes -1.
                HandyTicketDatabase.getInstance(context).deleteTarif(prefs.getInt("ACTIVE_KVP", -1), false);

                // The new tarif is fetched for the kvpId held in DeviceInfo, not for the
                // ACTIVE_KVP value read above.
                startDownload(DeviceInfo.getKvpId());
            } else {
                LogHelper.logInfo(logTag, "dont update...");

                informListener();
            }

        } else if (name.compareTo("generic.DownloadProzess") == 0) {
            // Each finished download lowers the counter, and the new value picks the next request.
            // From 5 the order is tarife, logo, template, style info, file list, then finish. From
            // 4 (no logo wanted) the first finish lands on 3, so the logo is not requested.
            pendingRequests--;

            // Example with a logo: after the tarife reply, 5 becomes 4 and the logo is requested;
            // after the file list reply, 1 becomes 0 and the default branch ends the run.
            switch (pendingRequests) {
                case 4:
                    downloadLogo(display, DeviceInfo.getKvpId(), silent);
                    break;

                case 3:
                    downloadTemplate(display, DeviceInfo.getKvpId(), silent);
                    break;

                case 2:
                    downloadStyleInfo(DeviceInfo.getKvpId(), silent);
                    break;

                case 1:
                    downloadFileList(DeviceInfo.getKvpId(), silent);
                    break;

                // Also reached below 0. For example, a download finishing without a prior
                // startDownload drops the counter from 0 to -1 and still informs both kinds of
                // listener.
                default:
                    informListener();

                    for (UpdateListener listener : listeners) {
                        listener.onUpdateTriggered(trigger);
                    }
            }
        }
    }

    /**
     * Requests style information with the kvpId sent as both kvpId and orgId, so 7 gives kvpId="7"
     * orgId="7".
     */
    public void downloadStyleInfo(int kvpId, boolean silent) {
        // -1 means no active tarif. No request is sent, so no further callback arrives and the
        // chain ends here through informListener.
        if (kvpId != -1) {
            String styleInfo = "<downloadStyleInfo kvpId=\"" + kvpId + "\" orgId=\"" + kvpId + "\"/>";

            Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
                    .setConnection(this)
                    .setProcessName("generic.DownloadProzess")
                    .setPayload(styleInfo)
                    .setIdlingListener(getIdlingContext());

            if (foreground) {
                requestBuilder.setCacheable();
            }

            if (!silent) {
                requestBuilder.disableEncryption();
            }

            Request request = requestBuilder.build();

            NetworkClient.send(request);
        } else {
            LogHelper.logInfo(logTag, "dont update / kein Tarif aktiv");

            informListener();
        }

    }

    /**
     * Each request gets the context as its idling listener only when the context implements
     * IdlingContext; otherwise null is passed.
     */
    public final IdlingContext getIdlingContext() {
        return context instanceof IdlingContext ? (IdlingContext) context : null;
    }

    /**
     * Starts the chain. The later requests use DeviceInfo.getKvpId(), so the kvpId passed here
     * only shapes the tarife request and the document sync.
     */
    public void startDownload(int kvpId) {

        LogHelper.logInfo(logTag, "download new...");

        // The remaining downloads are started one after another in onProcessFinished
        pendingRequests = AppConfig.getInstance(context).shouldDownloadLogo() ? 5 : 4;

        // pendingRequests is set before this first request goes out, so its reply lowers the new
        // count rather than a stale one.
        downloadTarife(kvpId, DeviceInfo.getPvId(), silent);

        Vector<Document> documents = new Vector<>();
        // Documents are synced for the same kvpId with a fresh empty vector, right after the
        // tarife request is sent.
        HandyTicketDatabase.getInstance(context).syncDocuments(kvpId, documents);
    }

    /**
     * Builds the payload by hand, and pvId 0 leaves the attribute out. kvpId 7 with pvId 0 gives
     * <downloadTarife kvpId="7" ipsConnectionId="" />, while pvId 3 adds pvId="3" before the
     * closing />.
     */
    public final void downloadTarife(int kvpId, int pvId, boolean silent) {
        String tarife = "<downloadTarife kvpId=\"" + kvpId + "\" ipsConnectionId=\"\" ";

        if (pvId != 0) {
            tarife += "pvId=\"" + pvId + "\"";
        }

        tarife += "/>";

        Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload(tarife)
                .setIdlingListener(getIdlingContext());
        if (foreground) {
            requestBuilder.setCacheable();
        }

        if (!silent) {
            requestBuilder.disableEncryption();
        }

        Request request = requestBuilder.build();

        NetworkClient.send(request);

    }


    /**
     * Asks for the list of files of every type for the kvpId; it is the last request of the chain,
     * sent when the counter reaches 1.
     */
    public final void downloadFileList(int kvpId, boolean silent) {
        String list = "<downloadFileList kvpId=\"" + kvpId + "\" fileType=\"*\"/>";

        Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload(list)
                .setIdlingListener(getIdlingContext());

        if (foreground) {
            requestBuilder.setCacheable();
        }

        if (!silent) {
            requestBuilder.disableEncryption();
        }

        Request request = requestBuilder.build();

        NetworkClient.send(request);
    }

    /**
     * Requests a logo sized by screen density, keeping a 3.75 to 1 aspect ratio at every size.
     */
    public final void downloadLogo(Display display, int kvpId, boolean silent) {

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The 240 by 64 size applies to any density other than high, medium or low, such as
        // extra-high screens.
        int width = 240;
        int height = 64;

        // For example, a medium-density screen asks for 120 by 32, half the default in each
        // direction.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                width = 180;
                height = 48;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                width = 120;
                height = 32;
                break;
            case DisplayMetrics.DENSITY_LOW:
                width = 90;
                height = 24;
                break;
        }

        String logo = "<downloadLogo width=\"" + width + "\" height=\"" + height + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>";

        Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload(logo)
                .setIdlingListener(getIdlingContext());

        if (foreground) {
            requestBuilder.setCacheable();
        }

        if (!silent) {
            requestBuilder.disableEncryption();
        }

        Request request = requestBuilder.build();

        NetworkClient.send(request);
    }

    /**
     * Must be called before the chain ends for the UpdateListeners to receive a non-null trigger.
     */
    public void setTrigger(UpdateTrigger trigger) {
        this.trigger = trigger;
    }
}
