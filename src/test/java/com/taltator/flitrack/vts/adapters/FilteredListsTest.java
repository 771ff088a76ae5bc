/*
 * Tests that the app's list adapters filter by vehicle number or name and show each field in its
 * row. ListHost.fromJson turns JSON into the models, ListHost.show puts an adapter in a
 * RecyclerView, and row fetches a laid-out row. An Android Filter works off the calling thread and
 * publishes its result through the main looper, so each check waits with StandInServer.idleUntil
 * for the expected count rather than reading it right away.
 */
package com.taltator.flitrack.vts.adapters;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.models.FindNearbyVehicleModel;
import com.taltator.flitrack.vts.models.GpsDeviceItem;
import com.taltator.flitrack.vts.models.LiveTrackingVehicleFind;
import com.taltator.flitrack.vts.models.RfIdItem;
import com.taltator.flitrack.vts.models.TemperatureItems;
import com.taltator.flitrack.vts.models.TemperatureSummaryItem;
import com.taltator.flitrack.vts.models.VehicleServiceBean;
import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.Unit;

import static com.taltator.flitrack.vts.adapters.ListHost.fromJson;
import static com.taltator.flitrack.vts.adapters.ListHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilteredListsTest {
    /**
     * Two of the three numbers contain "AB" and one contains "XY"; lowercase queries are expected
     * to match them.
     */
    private static final String NUMBERS = "[{vehicleNumber:'MH12AB0001'},{vehicleNumber:'GJ01AB1234'},{vehicleNumber:'KA05XY0003'}]";

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void vehicleSearchesKeepOnlyTheMatchingNumbers() throws Exception {
        AppCompatActivity activity = ListHost.activity();
        FindNearbyVehicleAdapter nearby = new FindNearbyVehicleAdapter(activity);
        nearby.setItems(fromJson(NUMBERS, new TypeToken<ArrayList<FindNearbyVehicleModel>>() { }.getType()));
        // "ab" matches MH12AB0001 and GJ01AB1234, so 2 remain, and position 1 holds the second of
        // them.
        nearby.getFilter().filter("ab");
        StandInServer.idleUntil(() -> nearby.getCount() == 2);
        assertEquals("GJ01AB1234", text(nearby.getView(1, null, null), android.R.id.text1));
        // "zz" matches no number, so the count falls to 0.
        nearby.getFilter().filter("zz");
        StandInServer.idleUntil(() -> nearby.getCount() == 0);

        LiveTrackingVehicleAdapter live = new LiveTrackingVehicleAdapter(activity);
        live.setItems(fromJson(NUMBERS, new TypeToken<ArrayList<LiveTrackingVehicleFind>>() { }.getType()));
        live.getFilter().filter("xy");
        StandInServer.idleUntil(() -> live.getCount() == 1);
        assertEquals("KA05XY0003", text(live.getView(0, null, null), android.R.id.text1));
        // An empty query brings all 3 items back.
        live.getFilter().filter("");
        StandInServer.idleUntil(() -> live.getCount() == 3);
    }

    @Test
    public void serviceAndTemperatureListsSearchTheLastListAndMarkTheMatch() throws Exception {
        AppCompatActivity activity = ListHost.activity();
        VehicleServiceAdapter services = new VehicleServiceAdapter(activity);
        RecyclerView list = ListHost.show(services);
        services.setVehicles(fromJson("[{vehicleNo:'MH01'},{vehicleNo:'MH02'}]", new TypeToken<ArrayList<VehicleServiceBean>>() { }.getType()));
        // The second list replaces the first instead of adding to it, so an empty filter leaves 1
        // item, not 3.
        services.setVehicles(fromJson("[{vehicleNo:'GJ01AA7',insurance:'2025-01-31',tax:'2025-03-31',cf:'2026-06-30',vehicletype:'CAR'}]",
                new TypeToken<ArrayList<VehicleServiceBean>>() { }.getType()));
        services.getFilter().filter("");
        StandInServer.idleUntil(() -> services.getItemCount() == 1);
        // "aa" matches GJ01AA7 with case ignored; the match begins after "GJ01", at index 4.
        services.getFilter().filter("aa");
        StandInServer.idleUntil(() -> services.getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("2025-03-31", text(row, R.id.tv_tax));
        assertNotNull(((ImageView) row.findViewById(R.id.img_vehicle)).getDrawable());
        Spanned number = (Spanned) ((TextView) row.findViewById(R.id.tv_vehicle_number)).getText();
        // The colour span that marks the match is expected to start at that index 4.
        assertEquals(4, number.getSpanStart(number.getSpans(0, number.length(), ForegroundColorSpan.class)[0]));

        TemperatureSummaryAdapter temperatures = new TemperatureSummaryAdapter(activity);
        temperatures.setTemperatureData(fromJson("[{objectName:'Cold Van 1',avgTemp:'4',minTemp:'2',maxTemp:'6',temperatureUnit:'°C',"
                + "distance:'120',distanceUnit:'km',startLocation:'Pune',endLocation:'Mumbai'},{objectName:'Truck 9'}]",
                new TypeToken<ArrayList<TemperatureSummaryItem>>() { }.getType()));
        ArrayList<String> clicked = new ArrayList<>();
        // The listener is a Kotlin function that returns Unit, so the Java lambda has to return
        // Unit.INSTANCE.
        temperatures.setItemClickListener(item -> { clicked.add(item.getEndLocation()); return Unit.INSTANCE; });
        list = ListHost.show(temperatures);
        // "VAN" matches "Cold Van 1" with case ignored; "Cold " is 5 characters long, so the red
        // span starts at 5.
        temperatures.getFilter().filter("VAN");
        StandInServer.idleUntil(() -> temperatures.getItemCount() == 1);
        row = row(list, 0);
        // The temperature unit follows the value with no space, while the distance unit is
        // separated by one.
        assertEquals("4°C", text(row, R.id.tvAvgTempValue));
        assertEquals("120 km", text(row, R.id.tvDistanceValue));
        Spanned name = (Spanned) ((TextView) row.findViewById(R.id.tvVehicleNo)).getText();
        ForegroundColorSpan red = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, red.getForegroundColor());
        assertEquals(5, name.getSpanStart(red));
        // The click hands the row's item to the listener, which records that item's end location.
        row.performClick();
        assertEquals(Arrays.asList("Mumbai"), clicked);
    }

    @Test
    public void reportRowsShowTheirFields() {
        AppCompatActivity activity = ListHost.activity();
        // This adapter is built with no activity, unlike the others.
        GpsDeviceListAdapter devices = new GpsDeviceListAdapter();
        devices.setItems(fromJson("[{vehicleNo:'MH12AB0001',deviceModel:'AIS-140'}]", new TypeToken<ArrayList<GpsDeviceItem>>() { }.getType()));
        assertEquals("AIS-140", text(row(ListHost.show(devices), 0), R.id.tvDeviceModel));

        RfIdReportAdapter reads = new RfIdReportAdapter(activity);
        reads.setItems(fromJson("[{company:'Acme',branch:'Pune',rfId:'E200341',dateTime:'2024-05-01 10:00',weaponType:'Rifle',weaponId:'12'}]",
                new TypeToken<ArrayList<RfIdItem>>() { }.getType()));
        View row = row(ListHost.show(reads), 0);
        assertEquals("Company : Acme", text(row, R.id.tv_company));
        assertEquals("Branch : Pune", text(row, R.id.tv_branch));
        assertEquals("Rifle(12)", text(row, R.id.tv_weapon_type));
        // The date is expected as the view's hint, not as its text.
        assertEquals("2024-05-01 10:00", ((TextView) row.findViewById(R.id.tv_date_time)).getHint().toString());

        TemperatureAdapter sensors = new TemperatureAdapter(activity);
        sensors.setItems(new ArrayList<>(Arrays.asList(new TemperatureItems("21.5", "T1", "c", "80", "B1", " "),
                new TemperatureItems("", "", "F", "", "", "3.6"))));
        RecyclerView list = ListHost.show(sensors);
        row = row(list, 0);
        // A lowercase "c" unit is shown as ℃ after a space, and the battery value gets a percent
        // sign.
        assertEquals("21.5 ℃", text(row, R.id.tv_temp));
        assertEquals("80%", text(row, R.id.tvBattery));
        // The first item's last field is a single space, and its BLE voltage group is expected to
        // be hidden.
        assertEquals(View.GONE, row.findViewById(R.id.groupBleVoltage).getVisibility());
        row = row(list, 1);
        // The second item has an empty temperature, so its temperature group is expected to be
        // hidden while its voltage group shows.
        assertEquals(View.GONE, row.findViewById(R.id.groupTemperature).getVisibility());
        assertEquals("BLE Voltage", text(row, R.id.tv_ble_voltage_name));
        // Runs whatever the rows left posted on the main looper before the test ends.
        shadowOf(activity.getMainLooper()).idle();
    }
}
