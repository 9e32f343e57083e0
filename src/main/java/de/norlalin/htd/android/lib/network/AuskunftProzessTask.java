/*
 * Runs one named process request as an AsyncTask. onPreExecute reports progress, doInBackground
 * builds the Request from the first execute argument and blocks on NetworkClient.fetch, and
 * onPostExecute passes the reply root to AppState and ConnectionSearch before notifying the
 * callback. flag and root are written in the background step and read in onPostExecute.
 */
package de.norlalin.htd.android.lib.network;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.hsm.ConnectionSearch;
import de.norlalin.htd.android.lib.idling.IdlingFlag;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.util.AppState;

import org.w3c.dom.Element;

/**
 * Sends one journey-planner process (search, departure monitor, fare levels, topseller query):
 * execute(payload, ...) with the request XML as first value. The reply goes to AppState and to
 * ConnectionSearch, then the callback gets hideProgress and onProcessFinished.
 */
public class AuskunftProzessTask extends AsyncTask<String, Integer, Void> {

    public final NetworkCallback callback;
    public final String processName;
    public IdlingFlag flag;
    public Element root;

    public AuskunftProzessTask(NetworkCallback callback, String processName) {
        this.callback = callback;
        this.processName = processName;
    }

    @Override
    protected void onPreExecute() {
        callback.onProgress(processName);
    }

    @Override
    protected Void doInBackground(String... params) {
        Request request = new Request.RequestBuilder()
                .setConnection(callback)
                .setProcessName(processName)
                .setPayload(params[0])
                .setIdlingListener(callback instanceof IdlingContext ? (IdlingContext) callback : null)
                .build();
        flag = NetworkClient.setBusy(request);
        root = NetworkClient.fetch(request);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        AppState.update(root);
        ConnectionSearch.readResponse(processName, root);
        callback.hideProgress();
        callback.onProcessFinished(processName);
        // Runs last, so the idling flag turns idle only after the reply is stored and the callback
        // has run.
        NetworkClient.setIdle(flag);
    }
}
