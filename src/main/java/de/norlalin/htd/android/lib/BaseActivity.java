/*
 * Base activity that logs its lifecycle callbacks under the subclass's name, shows one progress
 * dialog at a time through the progress callback, and sets the process-wide crash handler on
 * create. Tests obtain an idling flag via getIdlingResource, which getIdle then returns to
 * callers.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;
import androidx.test.espresso.IdlingResource;

import de.norlalin.htd.android.lib.analytics.Analytics;
import de.norlalin.htd.android.lib.callback.ProgressCallback;
import de.norlalin.htd.android.lib.dialog.DialogHelper;
import de.norlalin.htd.android.lib.idling.IdlingContext;
import de.norlalin.htd.android.lib.idling.IdlingFlag;
import de.norlalin.htd.android.lib.util.AppContextHolder;
import de.norlalin.htd.android.lib.util.LogHelper;

/**
 * @apiNote Base class that logs the Activity lifecycle methods and adds {@link Dialog} progress handling.
 */
public class BaseActivity extends AppCompatActivity implements ProgressCallback, IdlingContext {

    /**
     * Taken from the runtime class, so each subclass logs under its own fully qualified name.
     */
    public final String tag = this.getClass().getName();

    /**
     * Don't use directly! Use {@link #getIdle()}
     */
    @Nullable
    public IdlingFlag idlingResource;

    public Dialog progress;

    @Override
    public IdlingFlag getIdle() {
        // Stays null until a test calls getIdlingResource, so callers must handle a missing flag.
        return idlingResource;
    }

    /**
     * Only called from test, creates idling resource.
     *
     * @return The idling resource, created on first call.
     */
    @NonNull
    @VisibleForTesting
    public IdlingResource getIdlingResource() {
        // Created lazily on first request, so runs that never call this carry no flag.
        if (idlingResource == null) {
            idlingResource = new IdlingFlag();
        }
        return idlingResource;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void hideProgress() {
        // Dismissing does not clear the field, so a later call dismisses the same dialog again.
        if (progress != null) {
            progress.dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContextHolder.setApplication(this.getApplication()); // passes the application to the global context holder
        Analytics.init(getApplicationContext());
        // Each activity creation replaces the default handler for all threads; an uncaught
        // throwable is logged and the process then exits with status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread,
                                          Throwable throwable) {
                LogHelper.logErrorException("Exception", "UncaughtException:", throwable);
                System.exit(2);
            }
        });
        LogHelper.logDebug(getTag(), "onCreate(...)");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.logDebug(getTag(), "onNewIntent()");
    }

    @Override
    public void onProgress(String message) {
        // Hides the previous dialog first so repeated calls don't leave an earlier one showing;
        // the message is not passed on to the dialog.
        hideProgress();
        progress = DialogHelper.showProgressDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogHelper.logDebug(getTag(), "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.logDebug(getTag(), "onStart");
    }
}
