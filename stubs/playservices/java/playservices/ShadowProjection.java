// Stand-in for Google Play services' map projection (com.google.android.gms.maps.Projection of
// play-services-maps): what the stand-in map's camera showed when the app asked for it.
package playservices;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Projection.class)
public class ShadowProjection {
    VisibleRegion visibleRegion;

    @Implementation
    protected VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
