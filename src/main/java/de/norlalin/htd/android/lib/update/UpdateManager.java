/*
 * Requests sent here come back through onProcessFinished, which reports to the TarifUpdateListener
 * through informListener. startUpdate resolves the active kvpId. When the tarif structure version
 * changed, it clears offline data and has TarifUpdateManager download the full tarif; otherwise it
 * lets TarifUpdateManager check the tarif version. Requests that lack a registration or token end
 * at once through informListener, so the listener still hears back. State is kept in
 * SharedPreferences, DeviceInfo, AppState and HandyTicketDatabase rather than in this object.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Display;

import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.database.HandyTicketDatabase;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ConfirmDialog;
import de.norlalin.htd.android.lib.util.ConnectivityUtil;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.payment.logpay.LogpayStatusChecker;
import de.norlalin.htd.android.payment.logpay.ResultCallback;

import java.util.Vector;

/**
 * Refreshes the organisation list and drives tarif, news, ticket and payment updates, finishing
 * each one through informListener.
 */
public class UpdateManager implements NetworkCallback {

	public Activity activity = null;
	/**
	 * May be null, as with the helper instance in startUpdate; informListener then only logs.
	 */
	public TarifUpdateListener listener = null;
	public Dialog progressDialog;

	public UpdateManager(Activity activity, TarifUpdateListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * A kvpId of 0 or below in DeviceInfo falls back to ACTIVE_KVP with 0 as default. For example,
	 * DeviceInfo 0 and stored 12 keep tarif 12, and all other stored tarifs are deleted before the
	 * list request is sent.
	 */
	public void refreshTarif(boolean silent) {
		int kvpId = DeviceInfo.getKvpId();

		if (kvpId <= 0) {
			kvpId = AppSettings.getPrefs().getInt("ACTIVE_KVP", 0);
		}

		HandyTicketDatabase.getInstance(activity).deleteTarifsExcept(kvpId);

		Request.RequestBuilder requestBuilder = RequestFactory.listOrganisationsRequest(this,
				getIdlingContext()).setCacheable();

		if (!silent) {
			requestBuilder.disableEncryption();
		}

		Request request = requestBuilder.build();

		NetworkClient.send(request);
	}

	/**
	 * DeviceInfo gets the given ids before -1 is resolved, so a -1 is stored first and then
	 * replaced by ACTIVE_KVP.
	 */
	public void startUpdate(int kvpId, int pvId, boolean silent) {
		DeviceInfo.setKvpId(kvpId);
		DeviceInfo.setPvId(pvId);

		Display display = activity.getWindowManager().getDefaultDisplay();

		// The tarif manager reports to this manager's listener and runs in foreground mode, so its
		// downloads are cacheable.
		TarifUpdateManager tarifUpdateManager = new TarifUpdateManager(
				activity, display, listener, silent, true);

		tarifUpdateManager.setTrigger(TarifUpdateManager.UpdateTrigger.APP_START);

		// Aktiven Tarif ermitteln
		if (kvpId == -1) {
			// -1 takes the stored ACTIVE_KVP; it stays -1 when none is stored.
			SharedPreferences prefs = AppSettings.getPrefs();
			kvpId = prefs.getInt("ACTIVE_KVP", -1);
			DeviceInfo.setKvpId(kvpId);
		}

		if (kvpId != -1) {
			// A second instance without a listener does the structure checks, so its
			// informListener would only log.
			UpdateManager updateManager = new UpdateManager(activity, null);

			// When the structure changed, the new version is saved, offline tarifs are removed and
			// the full download starts without the tarif version check; otherwise only the version
			// check runs.
			if (updateManager.isTarifStructureOutdated()) {
				updateManager.saveTarifStructureVersion();
				updateManager.resetOfflineData();
				tarifUpdateManager.startDownload(DeviceInfo.getKvpId());
			} else {
				tarifUpdateManager.checkVersion();
			}
		} else {
			LogHelper.logInfo("UpdateManager", "dont update / kein Tarif aktiv");

			// With no active tarif, the listener is told directly, since no TarifUpdateManager
			// request is sent.
			informListener();
		}
	}

	public final String getTarifStructureVersion() {
		return AppConfig.getInstance(activity).getTarifStructureVersion();
	}

	/**
	 * Needs both REG_MOB and the stored uid, otherwise the listener is told at once. The REG_MOB
	 * value is sent as payload under the data name alias, together with the device PIN.
	 */
	public void manageNews(boolean silent) {
		SharedPreferences prefs = AppSettings.getPrefs();
		String regMob = prefs.getString("REG_MOB", "");

		String token = HandyTicketDatabase.getInstance(activity).getConfigItem("uid");

		if (StringUtils.isNotEmpty(regMob) && StringUtils.isNotEmpty(token)) {
			Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
					.setConnection(this)
					.setProcessName("web.ManageNewsProcess")
					.setPayload(regMob)
					.setDataName("alias")
					.setCacheable()
					.setPin(DeviceInfo.getPin())
					.setIdlingListener(getIdlingContext());

			if (!silent) {
				requestBuilder.disableEncryption();
			}

			Request request = requestBuilder.build();

			NetworkClient.send(request);
		} else {
			informListener();
		}
	}

	/**
	 * Same precondition as manageNews; the request carries no payload, only the data name
	 * syncStore and the PIN.
	 */
	public void syncTickets(boolean silent) {
		SharedPreferences prefs = AppSettings.getPrefs();
		String regMob = prefs.getString("REG_MOB", "");

		String token = HandyTicketDatabase.getInstance(activity).getConfigItem("uid");

		if (StringUtils.isNotEmpty(regMob) && StringUtils.isNotEmpty(token)) {
			Request.RequestBuilder requestBuilder = new Request.RequestBuilder()
					.setConnection(this)
					.setProcessName("generic.SyncTicketStoreProzess")
					.setDataName("syncStore")
					.setCacheable()
					.setPin(DeviceInfo.getPin())
					.setIdlingListener(getIdlingContext());

			if (!silent) {
				requestBuilder.disableEncryption();
			}

			Request request = requestBuilder.build();

			NetworkClient.send(request);
		} else {
			informListener();
		}
	}

	/**
	 * An empty stored value counts as outdated even when the configured version is also empty;
	 * otherwise any difference does, such as stored 2 against configured 3.
	 */
	public boolean isTarifStructureOutdated() {
		SharedPreferences prefs = AppSettings.getPrefs();
		String tarifVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");

		return tarifVersion.length() == 0 || getTarifStructureVersion().compareTo(tarifVersion) != 0;
	}

	public void saveTarifStructureVersion() {
		SharedPreferences prefs = AppSettings.getPrefs();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TARIF_STRUKTUR_VERSION", getTarifStructureVersion());
		// apply writes asynchronously, so the value is readable at once from these preferences but
		// reaches disk later.
		editor.apply();
	}

	/**
	 * Does nothing without a stored ACTIVE_KVP. Otherwise every tarif with offline data is
	 * gathered in a first pass and deleted in a second, then a ConfirmDialog is shown for the
	 * active kvp.
	 */
	public void resetOfflineData() {
		SharedPreferences prefs = AppSettings.getPrefs();
		int activeKvp = prefs.getInt("ACTIVE_KVP", -1);

		if (activeKvp != -1) {
			Vector<OrgListEntry<?>> tarifs = HandyTicketDatabase.getInstance(activity).getTarifs();

			Vector<OrgListEntry> offlineEntries = new Vector<>();

			for (int i = 0; i < tarifs.size(); i++) {
				OrgListEntry tarif = tarifs.get(i);

				if (tarif.isDataOfflineAvailable()) {
					offlineEntries.add(tarif);
				}
			}

			for (int i = 0; i < offlineEntries.size(); i++) {
				OrgListEntry tarif = offlineEntries.elementAt(i);
				HandyTicketDatabase.getInstance(activity).deleteTarif(tarif.getOrgId(), false);
			}

			ConfirmDialog confirmDialog = new ConfirmDialog(activity, null);

			confirmDialog.show(activeKvp);
		}
	}

	/**
	 * Fetch times are cleared before the organisation features are loaded; success and error both
	 * end in informListener.
	 */
	public void checkPayment() {
		LogpayStatusChecker.getInstance().clearFetchTimes();

		LogpayStatusChecker.getInstance().loadOrganisationFeatures(activity, new ResultCallback<Boolean>() {

			@Override
			public void onResult(Boolean value) {
				informListener();
			}

			@Override
			public void onError() {
				informListener();
			}
		});
	}


	@Override
	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onProgress(String arg) {
		hideProgress();

		progressDialog = DialogHelper.showProgressDialog(activity);
	}


	@Override
	public void onProcessFinished(String name) {
		// Notification registration replies end here without informing the listener.
		if (name.equals("generic.RegisterNotificationIdProzess")) {
			return;
		}

		if (name.compareTo("generic.ListOrganisationProzess") == 0) {
			// An empty organisation list shows the no-region info only when online; offline, the
			// listener is told without a dialog and the database is left as it is.
			if (AppState.getOrgList().size() == 0) {
				if (ConnectivityUtil.isOnline(activity)) {
					CommonDialogs.showNoRegionFoundInfo(activity);
				}

				informListener();

			} else {
				// A non-empty list is written to the database through updateTarifs before the
				// listener is told.
				HandyTicketDatabase.getInstance(activity).updateTarifs(AppState.getOrgList());

				informListener();
			}
		} else {
			// Replies for news, ticket sync and any other process also end the run here.
			informListener();
		}
	}

	/**
	 * Same rule as in TarifUpdateManager: a non-empty pending message goes to
	 * onFinishedWithMessage, otherwise onFinished is called.
	 */
	public final void informListener() {
		LogHelper.logInfo("UpdateManager", "informListener()");

		if (listener != null) {
			String message = AppState.getPendingMessage();

			if (message != null && message.length() != 0) {
				listener.onFinishedWithMessage(message);
			} else {
				listener.onFinished();
			}
		}
	}

	/**
	 * Returns the activity as idling listener only when it implements IdlingContext, otherwise
	 * null.
	 */
	public final IdlingContext getIdlingContext() {
		return activity instanceof IdlingContext ? (IdlingContext) activity : null;
	}
}
