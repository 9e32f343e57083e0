/*
 * Espresso idling resource backed by one boolean flag that starts idle. setIdle(true) also
 * notifies the callback Espresso registered, while setIdle(false) only clears the flag.
 */
package de.norlalin.htd.android.lib.idling;

import androidx.annotation.Nullable;
import androidx.test.espresso.IdlingResource;

import java.util.concurrent.atomic.AtomicBoolean;

public class IdlingFlag implements IdlingResource {
    public AtomicBoolean idle = new AtomicBoolean(true);
    @Nullable
    public volatile IdlingResource.ResourceCallback callback;

    public void setIdle(boolean idle) {
        this.idle.set(idle);
        if (idle) {
            if (callback != null) {
                callback.onTransitionToIdle();
            }
        }
    }

    @Override
    public String getName() {
        return IdlingFlag.class.getName();
    }

    @Override
    public boolean isIdleNow() {
        return idle.get();
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback resourceCallback) {
        callback = resourceCallback;
    }
}
