/*
 * Robolectric tests for EditGpsDevice, which is opened with a GpsDeviceItem extra. Before each
 * test, setUp logs in as fleetadmin and opens the first device read from stubs/server/data.json,
 * found by climbing up from the working directory. The tests check the prefilled fields, the port
 * rows that arrive for the chosen model, the time zone selection, the document count taken from
 * the shared attachment list, and a save that returns the updated device as the activity result.
 * tearDown clears the attachment list and resets RxJava's error handler.
 */
package com.taltator.flitrack.vts.main.gpsdevice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.Constants;
import com.taltator.flitrack.vts.models.GpsDeviceItem;
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;
import com.taltator.mytrack.vts.R;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import static com.taltator.flitrack.vts.main.gpsdevice.DeviceScreens.pick;
import static com.taltator.flitrack.vts.main.gpsdevice.DeviceScreens.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditGpsDeviceTest {
    /**
     * Kept together with screen so a test can drive lifecycle steps on the same instance; open
     * replaces both.
     */
    private ActivityController<EditGpsDevice> controller;
    private EditGpsDevice screen;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.logIn("fleetadmin", "admin123");
        open(device());
    }

    /** The stand-in's device 501, as the device list passes it. */
    private static GpsDeviceItem device() throws Exception {
        // Starts at the working directory and climbs through parent directories until one holds
        // the data file, so the test runs from the module root or from a directory above it.
        File dir = new File("").getAbsoluteFile();
        while (!new File(dir, "stubs/server/data.json").exists()) dir = dir.getParentFile();
        try (Reader reader = new FileReader(new File(dir, "stubs/server/data.json"))) {
            JsonObject data = new Gson().fromJson(reader, JsonObject.class);
            // The first gpsDevices entry is turned into the item by Gson, field by field.
            return new Gson().fromJson(data.getAsJsonArray("gpsDevices").get(0), GpsDeviceItem.class);
        }
    }

    private void open(GpsDeviceItem device) {
        // The screen gets the device under the extra key GpsDeviceItem; the result is later read
        // back with getSerializableExtra.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), EditGpsDevice.class).putExtra("GpsDeviceItem", device);
        controller = Robolectric.buildActivity(EditGpsDevice.class, intent).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        Constants.INSTANCE.getAttachmentItems().clear();
        // Undoes the error handler that a test may set, so later tests get RxJava's default
        // handling.
        RxJavaPlugins.reset();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theDeviceIsPrefilledAndAnotherModelBringsItsPorts() throws Exception {
        assertEquals("DL02CD5678", text(R.id.ed_vehicle_number));
        assertEquals("Delivery truck", text(R.id.ed_vehicle_name));
        assertEquals("358240051111110", text(R.id.ed_imei_number));
        assertEquals("Delhi Depot", text(R.id.txt_location));
        assertEquals("01-03-2026", text(R.id.tvExpireDate));
        RecyclerView ports = screen.findViewById(R.id.rv_port_allocation);
        // Ports arrive after the screen opens, so their rows are awaited before the port field is
        // read.
        StandInServer.idleUntil(() -> ports.getAdapter().getItemCount() == 2);
        // the saved port: Ignition on DIN 2
        assertEquals("1", text(R.id.tvPortAllocation));
        Spinner timeZone = screen.findViewById(R.id.sp_time_zone);
        // Three time zones are expected; after that the device's saved zone is the selected one.
        StandInServer.idleUntil(() -> timeZone.getAdapter().getCount() == 3);
        assertEquals("(UTC+05:30) India", timeZone.getSelectedItem().toString());

        // Picking another model resets the allocation to 0 at once, before its single port row
        // arrives.
        pick(screen.findViewById(R.id.act_device_model), "TK-303");
        assertEquals("0", text(R.id.tvPortAllocation));
        StandInServer.idleUntil(() -> ports.getAdapter().getItemCount() == 1);
        // Opening the sheet and confirming with no port chosen leaves the count at 0.
        screen.findViewById(R.id.ll_port_specification).performClick();
        screen.findViewById(R.id.img_select_port).performClick();
        assertEquals("0", text(R.id.tvPortAllocation));

        // the model picked and not saved is not the device's on its next edit
        open(device());
        RecyclerView reopened = screen.findViewById(R.id.rv_port_allocation);
        // A fresh screen for the same item shows the saved two ports and the count of 1 again.
        StandInServer.idleUntil(() -> reopened.getAdapter().getItemCount() == 2);
        assertEquals("1", text(R.id.tvPortAllocation));
    }

    @Test
    public void aDeviceWithoutATimeZoneTakesTheListsFirst() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        // Errors that RxJava cannot deliver are collected here instead of going to the default
        // handler; the test expects none.
        RxJavaPlugins.setErrorHandler(uncaught::add);
        GpsDeviceItem device = device();
        // A blank time zone must raise no Rx error, and the list still ends on the India entry.
        device.timeZone = "";
        open(device);
        Spinner timeZone = screen.findViewById(R.id.sp_time_zone);
        StandInServer.idleUntil(() -> timeZone.getAdapter().getCount() == 3);
        assertEquals("(UTC+05:30) India", timeZone.getSelectedItem().toString());
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    @Test
    public void theDocumentsCountCountsThoseAddedHere() throws Exception {
        assertEquals("Documents (0)", text(R.id.tvDocuments));
        screen.findViewById(R.id.btn_doc).performClick();
        ShadowActivity shadow = shadowOf(screen);
        StandInServer.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent documents = shadow.getNextStartedActivity();
        assertEquals(ObjectDocumentActivity.class.getName(), documents.getComponent().getClassName());
        Constants.INSTANCE.getAttachmentItems().add(new AttachmentItem());
        // Pausing and resuming the same instance makes the screen count the shared list again,
        // which now holds one item.
        controller.pause().resume();
        assertEquals("Documents (1)", text(R.id.tvDocuments));
    }

    @Test
    public void savingChecksTheFieldsThenReturnsTheUpdatedDevice() throws Exception {
        Runnable save = () -> shadowOf(screen).clickMenuItem(R.id.menu_save);
        // Fields and messages are paired by index. Each field is set to a single space and then
        // restored, so a space counts as empty.
        int[] fields = {R.id.ed_vehicle_number, R.id.ed_vehicle_name, R.id.ed_imei_number, R.id.ed_sim_number};
        String[] messages = {"Please enter the vehicle number", "Please enter the vehicle name",
                "Please enter the IMEI number", "Please enter a valid SIM number"};
        // The time zone list is awaited before any save is tried.
        StandInServer.idleUntil(() -> ((Spinner) screen.findViewById(R.id.sp_time_zone)).getAdapter().getCount() == 3);
        for (int i = 0; i < fields.length; i++) {
            EditText field = screen.findViewById(fields[i]);
            String value = field.getText().toString();
            field.setText(" ");
            save.run();
            assertEquals(messages[i], snackbar(screen, messages[i]));
            field.setText(value);
        }

        ((EditText) screen.findViewById(R.id.ed_vehicle_name)).setText("Delivery truck 2");
        save.run();
        // The save completes asynchronously, and the screen finishes once editGPSDevice has
        // answered.
        StandInServer.idleUntil(() -> screen.isFinishing());
        assertTrue(StandInServer.calls().contains("editGPSDevice"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The returned device carries the new name and the time zone value 330.
        GpsDeviceItem saved = (GpsDeviceItem) shadowOf(screen).getResultIntent().getSerializableExtra("data");
        assertEquals("Delivery truck 2", saved.vehicleName);
        assertEquals("330", saved.timeZone);
    }
}
