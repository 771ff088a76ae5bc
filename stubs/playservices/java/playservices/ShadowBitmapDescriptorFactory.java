// Stand-in for Google Play services' marker icon factory
// (com.google.android.gms.maps.model.BitmapDescriptorFactory of play-services-maps), which Play
// services initializes: each icon remembers the Bitmap or drawable resource id it was made from.
package playservices;

import android.graphics.Bitmap;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {
    private static final Map<BitmapDescriptor, Object> images = Collections.synchronizedMap(new WeakHashMap<>());

    /** The Bitmap or drawable resource id the icon was made from. */
    public static Object imageOf(BitmapDescriptor icon) {
        return icon == null ? null : images.get(icon);
    }

    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap image) {
        return descriptor(image);
    }

    @Implementation
    protected static BitmapDescriptor fromResource(int resourceId) {
        return descriptor(resourceId);
    }

    private static BitmapDescriptor descriptor(Object image) {
        // This works without Play services being initialized, unlike the real factory, which
        // throws until the maps are initialized.
        BitmapDescriptor icon = new BitmapDescriptor(ObjectWrapper.wrap(image));
        images.put(icon, image);
        return icon;
    }
}
