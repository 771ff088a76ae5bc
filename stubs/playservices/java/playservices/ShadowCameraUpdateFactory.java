// Stand-in for Google Play services' camera move factory
// (com.google.android.gms.maps.CameraUpdateFactory of play-services-maps), which Play services
// initializes: each CameraUpdate remembers where it takes the stand-in map's camera.
package playservices;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
    private static final Map<CameraUpdate, Function<ShadowGoogleMap, CameraPosition>> moves =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Where the update takes the map's camera from where it is now. */
    static CameraPosition apply(CameraUpdate update, ShadowGoogleMap map) {
        return moves.get(update).apply(map);
    }

    /**
     * Unlike the library, whose factory methods throw until Play services has initialized it,
     * these build updates at once with no initialization.
     */
    static CameraUpdate update(Function<ShadowGoogleMap, CameraPosition> move) {
        CameraUpdate update = ReflectionHelpers.callConstructor(CameraUpdate.class,
                ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
        moves.put(update, move);
        return update;
    }

    @Implementation
    protected static CameraUpdate newLatLng(LatLng target) {
        return update(map -> ShadowGoogleMap.at(target, map.getCameraPosition().zoom));
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(map -> ShadowGoogleMap.at(target, zoom));
    }

    @Implementation
    protected static CameraUpdate zoomTo(float zoom) {
        return update(map -> ShadowGoogleMap.at(map.getCameraPosition().target, zoom));
    }

    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return update(map -> map.fit(bounds, padding));
    }
}
