package com.taltator.flitrack.vts.extra;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.taltator.flitrack.vts.main.MainActivity;

/**
 * Reports when the main screen goes to the foreground or the background.
 */
public class ForegroundBackgroundListener implements LifecycleObserver {
    private final MainActivity activity;

    public ForegroundBackgroundListener(MainActivity activity) {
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
