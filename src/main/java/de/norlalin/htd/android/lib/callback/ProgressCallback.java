/*
 * Shows a progress message and later hides it again.
 */
package de.norlalin.htd.android.lib.callback;

public interface ProgressCallback {
    void onProgress(String message);

    void hideProgress();
}
