// Stand-in for Google Play services' map marker (com.google.android.gms.maps.model.Marker of
// play-services-maps): a marker on the stand-in map, its state in its MarkerOptions.
package playservices;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Marker.class)
public class ShadowMarker extends ShadowShape {
    public MarkerOptions options() {
        return (MarkerOptions) options;
    }

    /** The marker's icon: the Bitmap or the drawable resource id it was made from. */
    public Object icon() {
        return ShadowBitmapDescriptorFactory.imageOf(options().getIcon());
    }

    @Implementation
    protected LatLng getPosition() {
        return options().getPosition();
    }

    @Implementation
    protected void setPosition(LatLng position) {
        options().position(position);
    }

    @Implementation
    protected void setIcon(BitmapDescriptor icon) {
        options().icon(icon);
    }

    @Implementation
    protected void setTag(Object tag) {
        this.tag = tag;
    }

    @Implementation
    protected Object getTag() {
        return tag;
    }

    @Implementation
    protected void remove() {
        removeFromMap();
        if (map.infoWindowMarker == shape) {
            map.infoWindowMarker = null;
            map.infoWindow = null;
        }
    }

    /** Opens the marker's info window: the adapter's view, or the title when there is no adapter. */
    @Implementation
    protected void showInfoWindow() {
        Marker marker = (Marker) shape;
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View window = adapter == null ? null : adapter.getInfoWindow(marker);
        if (window == null && adapter != null) window = adapter.getInfoContents(marker);
        if (window == null && options().getTitle() == null) return;
        // The window is only recorded for tests to read; the real marker draws it on the map.
        map.infoWindowMarker = marker;
        map.infoWindow = window;
    }

    @Override
    @Implementation
    public boolean equals(Object other) {
        return shape == other;
    }

    @Override
    @Implementation
    public int hashCode() {
        return System.identityHashCode(shape);
    }
}
