// Stand-in for Google Play services' map controls (com.google.android.gms.maps.UiSettings of
// play-services-maps): which controls and gestures of the stand-in map the app turned on or off.
package playservices;

import com.google.android.gms.maps.UiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiSettings.class)
public class ShadowUiSettings {
    public boolean allGestures = true;
    public boolean mapToolbar = true;
    public boolean myLocationButton = true;
    public boolean zoomControls;

    @Implementation
    protected void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
    }

    @Implementation
    protected void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    @Implementation
    protected void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    @Implementation
    protected void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
