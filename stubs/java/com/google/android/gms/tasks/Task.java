// Stand-in for Google Play services tasks (com.google.android.gms.tasks.Task), written from the
// callers in lib.location.LocationFetcher: the outcome of a call that is already decided when the
// task is handed out. Listeners added later run at once on the calling thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<T> {

    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<T>(null, exception);
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (exception == null && !activity.isFinishing()) {
            listener.onSuccess(result);
        }
        return this;
    }

    /**
     * These tasks are never cancelled.
     */
    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (exception != null && !activity.isFinishing()) {
            listener.onFailure(exception);
        }
        return this;
    }
}
