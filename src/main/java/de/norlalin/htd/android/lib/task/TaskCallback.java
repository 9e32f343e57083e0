package de.norlalin.htd.android.lib.task;

/**
 * Receives the outcome of a registration task (PaymentTask) on the main thread.
 */
public interface TaskCallback {

    /**
     * The server accepted the request; message is its process reference (procref).
     */
    void onSuccess(String message);

    /**
     * The request failed; message is the text to show.
     */
    void onError(String message);

    /**
     * The server refused the number because it belongs to a registered customer: the user logs in
     * and tries again.
     */
    void onRetry();
}
