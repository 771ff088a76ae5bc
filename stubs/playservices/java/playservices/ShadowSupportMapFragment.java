// Stand-in for Google Play services' map fragment (com.google.android.gms.maps.SupportMapFragment
// of play-services-maps), which shows its map only with Play services on the device: its view is
// an empty map view, and getMapAsync hands over the fragment's stand-in map (ShadowGoogleMap).
package playservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    @RealObject
    private SupportMapFragment fragment;
    private GoogleMap map;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout stands in for the real MapView, so no map is drawn.
        View mapView = new FrameLayout(inflater.getContext());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mapView;
    }

    /** The callback gets the map on the main thread, once the caller's turn is over. */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = Shadow.newInstanceOf(GoogleMap.class);
            ((ShadowGoogleMap) Shadow.extract(map)).fragment = fragment;
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
