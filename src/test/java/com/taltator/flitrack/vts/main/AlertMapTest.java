/*
 * Opens AlertMap with an AlertDetailItem passed in the "data" extra and checks its osmdroid map
 * and text. The expected map shows one marker at the alert's coordinates and three Polygon rings
 * whose radii, once an animation cycle has run, are 90, 180 and 270 m. The overlays() helper
 * filters the map view's overlay list by class, keeping its order. The density is fixed at xxhdpi
 * through @Config.
 */
package com.taltator.flitrack.vts.main;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.models.AlertDetailItem;
import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class AlertMapTest {

    /**
     * Keeps the order of the overlay list, so the rings come back in the order the screen added
     * them.
     */
    private static <T> List<T> overlays(AlertMap screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay overlay : screen.getMapView().getOverlays()) {
            if (type.isInstance(overlay)) {
                found.add(type.cast(overlay));
            }
        }
        return found;
    }

    @Test
    public void theAlertShowsAtItsPlaceWithThreePulsingRings() throws Exception {
        AlertDetailItem alert = new AlertDetailItem();
        alert.vehicle_number = "DL01AB1234";
        alert.connected_entity = "Ignition";
        alert.ignition_type = "ON";
        alert.LAT = 28.6139;
        alert.LON = 77.209;
        alert.alert_datetime = "12-03-2024 10:15";
        alert.location = "Connaught Place, New Delhi";
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), AlertMap.class).putExtra("data", alert);
        AlertMap screen = Robolectric.buildActivity(AlertMap.class, intent).setup().get();
        // Waits both for the map view and for all three rings, which are added once the map is
        // ready.
        StandInServer.idleUntil(() -> screen.getMapView() != null && overlays(screen, Polygon.class).size() == 3);

        assertEquals("DL01AB1234", screen.getSupportActionBar().getSubtitle());
        Marker marker = overlays(screen, Marker.class).get(0);
        assertEquals(28.6139, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(77.209, marker.getPosition().getLongitude(), 1e-9);
        // The alert type and its ignition state are joined by a tab, a dash and a tab.
        assertEquals("Ignition\t-\tON", ((TextView) screen.findViewById(R.id.tvAlertTypeAndLocation)).getText().toString());
        assertEquals("12-03-2024 10:15", ((TextView) screen.findViewById(R.id.tvAlertDateTime)).getText().toString());
        assertEquals("Connaught Place, New Delhi", ((TextView) screen.findViewById(R.id.tvAlertLocation)).getText().toString());

        // the three rings, drawn anew each frame, end a cycle at 270, 180 and 90 m around the alert
        // (Robolectric runs an endless animator for one cycle)
        List<Polygon> rings = overlays(screen, Polygon.class);
        GeoPoint center = new GeoPoint(28.6139, 77.209);
        List<Long> radii = new ArrayList<>();
        for (Polygon ring : rings) {
            // A ring's radius is measured from the centre to its first vertex, rounded to whole
            // metres to absorb the polygon's approximation of a circle.
            radii.add(Math.round(center.distanceToAsDouble(ring.getActualPoints().get(0))));
        }
        // In overlay order the smallest ring comes first.
        assertEquals(Arrays.asList(90L, 180L, 270L), radii);
    }
}
