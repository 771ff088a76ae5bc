/*
 * Logs, under the tag "ForegroundBackground", each time the lifecycle it is added to starts or
 * stops, naming the activity given at construction; nothing is logged until it is added as an
 * observer.
 */
package com.taltator.flitrack.vts.extra;

import android.util.Log;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * Reports when a screen goes to the foreground or the background.
 */
public class ForegroundBackgroundListener implements LifecycleObserver {
    /**
     * Used only for its class name in the log lines.
     */
    private final Activity activity;

    public ForegroundBackgroundListener(Activity activity) {
        this.activity = activity;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onForeground() {
        Log.d("ForegroundBackground", activity.getClass().getSimpleName() + " in foreground");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground() {
        Log.d("ForegroundBackground", activity.getClass().getSimpleName() + " in background");
    }
}
