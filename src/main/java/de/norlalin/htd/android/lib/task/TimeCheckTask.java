package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.config.AppConfig;
import de.norlalin.htd.android.lib.network.NetworkManager;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.TimeSyncListener;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.utils.DateUtils;

/**
 * Compares the device clock with the time the app's server reports in its Date header. The clock
 * counts as synced when the two differ by at most MAX_DEVIATION_MS; without an answer (offline,
 * airplane mode) it does not.
 */
public class TimeCheckTask extends AsyncTask<Void, Void, Boolean> {

    public static final long MAX_DEVIATION_MS = 60 * 1000;

    public final TimeSyncListener listener;

    public TimeCheckTask(TimeSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            String endpoint = AppConfig.getInstance(AppContextHolder.getContext()).getEndpoint();
            HttpResponse response = NetworkManager.getInstance().getHttpClient().execute(new HttpHead(endpoint));
            Header header = response.getFirstHeader("Date");
            Date serverTime = header != null ? DateUtils.parseDate(header.getValue()) : null;
            return serverTime != null
                    && Math.abs(serverTime.getTime() - System.currentTimeMillis()) <= MAX_DEVIATION_MS;
        } catch (Exception e) {
            LogHelper.logErrorException("TimeCheckTask", "time check failed", e);
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean synced) {
        listener.onTimeSynced(synced);
    }
}
