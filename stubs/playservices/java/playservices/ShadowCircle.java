// Stand-in for Google Play services' map circle (com.google.android.gms.maps.model.Circle of
// play-services-maps): a circle on the stand-in map, its state in its CircleOptions.
package playservices;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Circle.class)
public class ShadowCircle extends ShadowShape {
    public CircleOptions options() {
        return (CircleOptions) options;
    }

    @Override
    boolean clickable() {
        return options().isClickable();
    }

    @Implementation
    protected LatLng getCenter() {
        return options().getCenter();
    }

    @Implementation
    protected void setCenter(LatLng center) {
        options().center(center);
    }

    @Implementation
    protected double getRadius() {
        return options().getRadius();
    }

    @Implementation
    protected void setRadius(double radius) {
        options().radius(radius);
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
