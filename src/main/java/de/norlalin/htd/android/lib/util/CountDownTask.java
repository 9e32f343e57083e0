package de.norlalin.htd.android.lib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * One tick of a ticket's count-down: when the Timer runs it, the callback's onComplete runs on
 * the main thread.
 */
public class CountDownTask extends TimerTask {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TaskCallback callback;

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final TaskCallback target = callback;
        if (target != null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    target.onComplete();
                }
            });
        }
    }
}
