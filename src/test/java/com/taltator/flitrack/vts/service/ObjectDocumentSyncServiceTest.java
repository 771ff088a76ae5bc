/*
 * Follows object documents from pick to upload. The first test edits device 501, picks a PDF on
 * ObjectDocumentActivity, saves, and then runs ObjectDocumentSyncService, checking that the file
 * reached the server and left Room's pending list. The second seeds a local file for vehicle 99
 * and checks that the service sends it and keeps it pending. setUp resets AppDatabase's static
 * instance, and tearDown clears the attachment list shared through Constants.INSTANCE so picks
 * don't carry over between tests.
 */
package com.taltator.flitrack.vts.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.Constants;
import com.taltator.flitrack.vts.main.gpsdevice.EditGpsDevice;
import com.taltator.flitrack.vts.main.gpsdevice.ObjectDocumentActivity;
import com.taltator.flitrack.vts.models.GpsDeviceItem;
import com.taltator.flitrack.vts.roomdatabase.AppDatabase;
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;
import com.taltator.mytrack.vts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObjectDocumentSyncServiceTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        StandInServer.logIn("fleetadmin", "admin123");
        app = ApplicationProvider.getApplicationContext();
        // a fresh database for this test's files
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        Constants.INSTANCE.getAttachmentItems().clear();
    }

    /** The documents Room holds for upload, read off the main thread as Room wants. */
    private List<AttachmentItem> pending() throws Exception {
        // get() blocks the test until the query completes and rethrows any failure it hit.
        return Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(app).documentDao().getPending()).get();
    }

    /** Runs the service as the system does on a start: in the foreground, until it stops itself. */
    private void runService(Intent start) throws Exception {
        // Building with the start intent means onStartCommand sees the same extras a real start
        // would carry.
        ServiceController<ObjectDocumentSyncService> controller = Robolectric.buildService(ObjectDocumentSyncService.class, start);
        ObjectDocumentSyncService service = controller.create().startCommand(0, 1).get();
        // The foreground notification is checked right after the start, before the upload work
        // runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The wait lasts until the service calls stopSelf. destroy then runs onDestroy, as the
        // system would.
        StandInServer.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void aDocumentPickedOnTheEditScreenReachesTheServerWhenSaved() throws Exception {
        // The device JSON held by the server becomes the GpsDeviceItem the edit screen expects
        // under the "GpsDeviceItem" key.
        GpsDeviceItem device = new Gson().fromJson(StandInServer.device("501"), GpsDeviceItem.class);
        EditGpsDevice edit = Robolectric.buildActivity(EditGpsDevice.class,
                new Intent(app, EditGpsDevice.class).putExtra("GpsDeviceItem", device)).setup().get();
        edit.findViewById(R.id.btn_doc).performClick();
        // The documents screen may start only after asynchronous work, so the wait lasts until an
        // intent is queued.
        StandInServer.idleUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        // The activity is built from the intent the edit screen started, so its extras carry over.
        ObjectDocumentActivity documents = Robolectric.buildActivity(ObjectDocumentActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        // the type "Registration", then a PDF document
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.rvData);
        // Idling lets the type list lay out before row 1's holder is read.
        shadowOf(Looper.getMainLooper()).idle();
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent picker = shadowOf(documents).getNextStartedActivity();
        Uri picked = Uri.parse("content://downloads/registration");
        // Registering bytes for the content URI lets the activity read the picked file through its
        // ContentResolver.
        shadowOf(documents.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream("%PDF-1.4 registration".getBytes(StandardCharsets.UTF_8)));
        // The result is delivered as the picker would return it, with the URI as its data.
        shadowOf(documents).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        // Saving waits until the time-zone spinner has its three entries, which shows the edit
        // screen's data has loaded.
        StandInServer.idleUntil(() -> ((Spinner) edit.findViewById(R.id.sp_time_zone)).getAdapter().getCount() == 3);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        StandInServer.idleUntil(edit::isFinishing);
        // Saving doesn't upload directly: it starts the sync service and leaves exactly one
        // pending item in Room.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ObjectDocumentSyncService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, pending().size());
        runService(start);

        JsonArray held = StandInServer.device("501").getAsJsonArray("documents");
        // The newest document is the last one in the list. Type row 1 gives documentTypeId 2, and
        // the PDF choice gives attachmentType 1.
        JsonObject uploaded = held.get(held.size() - 1).getAsJsonObject();
        assertEquals(2, uploaded.get("documentTypeId").getAsInt());
        assertEquals(1, uploaded.get("attachmentType").getAsInt());
        // The file is fetched back from its stored URL, so the check compares the bytes the server
        // actually holds.
        try (InputStream file = new URL(uploaded.get("fileUrl").getAsString()).openStream()) {
            assertEquals("%PDF-1.4 registration", new String(file.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(pending().isEmpty());
    }

    @Test
    public void aDocumentTheServerRefusesIsKeptForTheNextStart() throws Exception {
        File file = new File(app.getFilesDir(), "permit.pdf");
        Files.write(file.toPath(), "%PDF-1.4 permit".getBytes(StandardCharsets.UTF_8));
        AttachmentItem item = new AttachmentItem();
        item.documentId = -1;
        item.vehicleId = 99; // no device of the stand-in is fitted to it
        item.companyId = 21;
        item.documentTypeId = 1;
        item.attachmentType = 1;
        item.fileUrl = file.getPath();
        item.localFile = true;
        // The item is upserted straight into Room so the service finds it pending without going
        // through the edit screen. The query runs on a worker thread, and get() waits for it.
        Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(app).documentDao()
                .upsert(Collections.singletonList(item))).get();

        // A plain start intent with no extras, so the service finds the work only through Room.
        runService(new Intent(app, ObjectDocumentSyncService.class));

        // The request did go out with vehicle_id "99", so the item stays because the server
        // refused it, not because it was never sent.
        assertEquals("99", StandInServer.lastRequest("uploadMiniImage").get("vehicle_id"));
        List<AttachmentItem> kept = pending();
        assertEquals(1, kept.size());
        // The kept item still points at the local file path, ready for the next start.
        assertEquals(file.getPath(), kept.get(0).fileUrl);
    }
}
