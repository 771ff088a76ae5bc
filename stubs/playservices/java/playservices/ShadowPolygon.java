// Stand-in for Google Play services' map polygon (com.google.android.gms.maps.model.Polygon of
// play-services-maps): a polygon on the stand-in map, its state in its PolygonOptions.
package playservices;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Polygon.class)
public class ShadowPolygon extends ShadowShape {
    public PolygonOptions options() {
        return (PolygonOptions) options;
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
