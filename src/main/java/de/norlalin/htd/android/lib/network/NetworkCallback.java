package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.callback.ProgressCallback;

/**
 * Receives the end of a request sent through NetworkClient, on the main thread. The reply has
 * already been stored in AppState when onProcessFinished runs.
 */
public interface NetworkCallback extends ProgressCallback {
    void onProcessFinished(String processName);
}
