// Stand-in for Google Play services tasks (com.google.android.gms.tasks), written from its callers.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
