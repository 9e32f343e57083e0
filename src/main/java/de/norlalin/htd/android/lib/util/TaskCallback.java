/*
 * A single hook that an async task calls once its work has finished.
 */
package de.norlalin.htd.android.lib.util;

public interface TaskCallback {

    void onComplete();

}
