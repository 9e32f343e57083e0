/*
 * An AsyncTask whose background step does nothing. Once it finishes, onPostExecute runs on the UI
 * thread and calls the listener's onComplete if a listener was given.
 */
package de.norlalin.htd.android.lib.util;

import android.os.AsyncTask;

public class CallbackAsyncTask extends AsyncTask<String, Integer, Void> {

    public TaskCallback listener = null;

    public CallbackAsyncTask(TaskCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onPostExecute(Void result) {
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public Void doInBackground(String... params) {
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
    }
}
