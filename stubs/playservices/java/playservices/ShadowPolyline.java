// Stand-in for Google Play services' map line (com.google.android.gms.maps.model.Polyline of
// play-services-maps): a line on the stand-in map, its state in its PolylineOptions.
package playservices;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Polyline.class)
public class ShadowPolyline extends ShadowShape {
    public PolylineOptions options() {
        return (PolylineOptions) options;
    }

    @Override
    boolean clickable() {
        return options().isClickable();
    }

    @Implementation
    protected List<LatLng> getPoints() {
        return new ArrayList<>(options().getPoints());
    }

    @Implementation
    protected void setVisible(boolean visible) {
        options().visible(visible);
    }

    @Implementation
    protected boolean isVisible() {
        return options().isVisible();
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
    }
}
