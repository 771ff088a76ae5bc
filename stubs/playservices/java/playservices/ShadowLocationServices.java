// Stand-in for Google Play services' location (com.google.android.gms.location.LocationServices of
// play-services-location), which answers only with Play services on the device: the fused
// provider gives this machine's location, read from the system property vts.location
// ("latitude,longitude"; none when it is not set), and the settings check answers that location
// is on. Only the members the app calls; any other throws.
package playservices;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** This machine's location from the setting, or null when it has none. */
    static Location location() {
        String setting = System.getProperty("vts.location");
        if (setting == null || setting.trim().isEmpty()) return null;
        String[] parts = setting.split(",");
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(FusedLocationProviderClient.class);
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return client(SettingsClient.class);
    }

    private static <T> T client(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getLastLocation":
                    return Tasks.forResult(location());
                case "removeLocationUpdates":
                    return Tasks.forResult(null);
                case "checkLocationSettings":
                    // Always answers that location is on; the real check fails with a resolvable
                    // exception when the device's settings fall short.
                    LocationSettingsStates on = new LocationSettingsStates(true, true, false, true, true, false);
                    return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, on)));
                default:
                    // toString, equals and hashCode also land here and throw, where the real
                    // clients answer them.
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
            }
        }));
    }
}
