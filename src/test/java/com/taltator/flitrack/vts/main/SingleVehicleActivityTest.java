package com.taltator.flitrack.vts.main;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.models.LiveTrackingItem;
import com.taltator.mytrack.vts.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class SingleVehicleActivityTest {

    @Before
    public void logIn() throws Exception {
        StandInServer.start();
        StandInServer.logIn("demo", "demo123");
    }

    private static SingleVehicleActivity open(int vehicleId, String number) {
        LiveTrackingItem item = new LiveTrackingItem();
        item.setVehicleId(vehicleId);
        item.setVehicleNumber(number);
        item.setVehicleType("CAR");
        item.setLat(28.6139);
        item.setLon(77.209);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SingleVehicleActivity.class)
                .putExtra("openTooltipModel", item);
        return Robolectric.buildActivity(SingleVehicleActivity.class, intent).setup().get();
    }

    private static <T> List<T> overlays(SingleVehicleActivity screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Overlay overlay : screen.getMapView().getOverlays()) {
            if (type.isInstance(overlay)) found.add(type.cast(overlay));
        }
        return found;
    }

    @Test
    public void opens() throws Exception {
        SingleVehicleActivity screen = open(1, "DL01AB1234");
        StandInServer.idleUntil(() -> screen.getMapView() != null && !overlays(screen, Marker.class).isEmpty());
        StandInServer.idleUntil(() -> ((TextView) screen.findViewById(R.id.address)).getText().length() > 0);
        assertEquals("DL01AB1234", screen.getTitle().toString());
        System.out.println("SUB " + screen.getSupportActionBar().getSubtitle());
        System.out.println("ADDR " + ((TextView) screen.findViewById(R.id.address)).getText());
        System.out.println("SPEED " + ((TextView) screen.findViewById(R.id.ttSpeed)).getText());
    }
}
