package com.taltator.flitrack.vts.widgets;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.taltator.flitrack.vts.extra.ImageHelper;
import com.taltator.mytrack.vts.R;

/**
 * A screen that tracks vehicles on a Google map: the map goes into the layout's map container, and
 * the screen sets it up once Play services hand it over.
 */
public abstract class BaseTrackingFragment extends BaseFragment implements OnMapReadyCallback {
    protected GoogleMap googleMap;

    /** Registers the screen's listeners on the map, which is ready in googleMap. */
    protected abstract void setupMap();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A map fragment already in the container, as after recreation, is reused, so a second map
        // is never stacked on it.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            // commitNow attaches the fragment at once, so getMapAsync below runs on an added
            // fragment.
            getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commitNow();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Set before setupMap, which reads googleMap.
        googleMap = map;
        setupMap();
    }

    /**
     * A new helper on every call.
     */
    public ImageHelper getMarkerIconHelper() {
        return new ImageHelper(activity);
    }
}
