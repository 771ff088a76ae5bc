package com.taltator.flitrack.vts.extra;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * The application: keeps the map provider that the map screens draw with.
 */
public class VTSApplication extends Application {
    public static VTSApplication instance;

    /**
     * This is held only in memory, so each process start begins with OSM until onLogin picks
     * again.
     */
    private MapProvider mapProvider = MapProvider.MAP_PROVIDER_OSM;

    public static VTSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first so that getInstance works for everything onCreate starts. Before this
        // line it returns null.
        instance = this;
        // On a phone FirebaseInitProvider (manifest) has started Firebase before this and the call
        // gives that app; a host that starts no provider before the application starts it here.
        FirebaseApp.initializeApp(this);
        AppPreferences preferences = AppPreferences.getInstance(this);
        // This counts process starts, not screens opened.
        preferences.setAppReviewCount(preferences.getAppReviewCount() + 1);
    }

    /** Called once a login is saved: the map provider follows the user's map data. */
    public void onLogin() {
        new AppHelper(this).loadDefaultMapProvider();
    }

    public MapProvider getMapProvider() {
        return mapProvider;
    }

    public void setMapProvider(MapProvider mapProvider) {
        this.mapProvider = mapProvider;
    }
}
