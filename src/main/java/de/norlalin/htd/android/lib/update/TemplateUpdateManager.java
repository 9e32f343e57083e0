/*
 * Checks whether the template for one kvpId is out of date and downloads a new one when it is.
 * downloadVersionTemplate sends the version request with this manager as connection.
 * onProcessFinished then compares the version in AppState with the one stored in
 * HandyTicketDatabase and, when they differ, requests a template sized to the default display.
 * Both requests are sent unencrypted; only the template request is cacheable.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Display;

import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;

public class TemplateUpdateManager implements NetworkCallback {

    public Activity activity = null;
    public Dialog progressDialog;
    /**
     * Resolved once in the constructor and used for the version lookup and both requests.
     */
    public int kvpId;

    public TemplateUpdateManager(Activity activity, int kvpId) {
        this.activity = activity;

        // -1 resolves to ACTIVE_KVP and is also written to DeviceInfo. It stays -1 if nothing is
        // stored.
        if (kvpId == -1) {
            SharedPreferences prefs = AppSettings.getPrefs();

            kvpId = prefs.getInt("ACTIVE_KVP", -1);

            DeviceInfo.setKvpId(kvpId);
        }

        this.kvpId = kvpId;
    }

    /**
     * Runs the comparison for any finished process name, since the name is not checked.
     */
    @Override
    public void onProcessFinished(String name) {
        String newVersion = AppState.getTemplateVersion();
        String oldVersion = HandyTicketDatabase.getInstance(activity).getTemplateVersion(kvpId);

        LogHelper.logInfo("UpdateTemplateManager", "Template version:" + newVersion);
        LogHelper.logInfo("UpdateTemplateManager", "old template version:" + oldVersion);

        // Any difference, not just a higher version, triggers a download; equal versions send
        // nothing.
        if (!oldVersion.equals(newVersion)) {
            // The 240 by 64 size is used only when the window manager returns no default display.
            int width = 240;
            int height = 64;

            Display display = activity.getWindowManager().getDefaultDisplay();

            if (display != null) {
                width = display.getWidth();
                height = display.getHeight();
            }

            String template = "<downloadTemplate width=\"" + width + "\" height=\"" + height + "\" color=\"32\" kvpId=\"" + kvpId + "\"/>";

            // The connection is null here, unlike in downloadVersionTemplate, which passes this
            // manager.
            Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
                    .setConnection(null)
                    .setProcessName("generic.DownloadProzess")
                    .setPayload(template)
                    .disableEncryption()
                    .setCacheable()
                    .setIdlingListener(getIdlingContext());

            Request request = requestBuilder.build();

            // The new version is stored with the downloaded template (AppState, reply "templates").
            NetworkClient.send(request);

            LogHelper.logInfo("UpdateTemplateManager", "updating template version from " + oldVersion + " to " + newVersion);
        }
    }

    public void downloadVersionTemplate() {
        String versionTemplate = "<downloadVersionTemplate kvpId=\"" + kvpId + "\"/>";

        Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("generic.DownloadProzess")
                .setPayload(versionTemplate)
                .disableEncryption()
                .setIdlingListener(getIdlingContext());

        Request request = requestBuilder.build();

        NetworkClient.send(request);
    }

    /**
     * Yields the activity as idling listener only when it implements IdlingContext, otherwise
     * null.
     */
    public final IdlingContext getIdlingContext() {
        return activity instanceof IdlingContext ? (IdlingContext) activity : null;
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onProgress(String arg) {
        // Dismissing first keeps only the newest progress dialog on screen.
        hideProgress();

        progressDialog = DialogHelper.showProgressDialog(activity);
    }
}
