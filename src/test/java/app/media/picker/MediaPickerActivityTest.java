/*
 * Tests the documents screen's two ways of adding an attachment under Robolectric. The document
 * path answers the picker's intent with a content Uri served by PickedDocuments and expects the
 * file's bytes to be copied into the app's storage. The camera path first goes through the
 * permission prompt, the refusal and the settings dialog, then, once the permission is granted,
 * expects a capture intent and a .png attachment. Both tests read their result from the attachment
 * list held by Constants.INSTANCE. That list is shared, so tearDown empties it.
 */
package app.media.picker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.Constants;
import com.taltator.flitrack.vts.main.gpsdevice.ObjectDocumentActivity;
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    @Before
    public void setUp() throws Exception {
        // fresh preferences: no document types to choose from
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // The list lives in a shared singleton; without clearing it, the next test would find this
        // test's item at index 0.
        Constants.INSTANCE.getAttachmentItems().clear();
    }

    /** A document provider as the system's pickers are: it hands a picked file out through a ParcelFileDescriptor. */
    public static class PickedDocuments extends ContentProvider {
        /**
         * Must match the authority passed to setupContentProvider and used in the picked Uri, so
         * the resolver sends the read to this provider.
         */
        static final String AUTHORITY = "com.taltator.mytrack.vts.test.documents";

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The Uri's last path segment names a file in the cache dir; if that file does not
            // exist, open throws FileNotFoundException to the reader.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a PDF, the same type the picker intent asks for.
            return "application/pdf";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The other operations do nothing: query returns null, and insert, delete and update
            // change no rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Opens the documents screen and chooses an entry of each dialog shown in turn. */
    private static ObjectDocumentActivity openAndChoose(int... entries) {
        // setup() takes the screen through create, start and resume, so its first dialog is
        // already showing when the loop starts.
        ObjectDocumentActivity screen = Robolectric.buildActivity(ObjectDocumentActivity.class).setup().get();
        for (int entry : entries) {
            // Each chosen entry is expected to open the next dialog, which the loop then takes as
            // the latest one.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The view is null and the index is passed as both position and id.
            dialog.getListView().performItemClick(null, entry, entry);
        }
        return screen;
    }

    @Test
    public void aPickedDocumentIsCopiedIntoTheAppAndBecomesAnAttachment() throws Exception {
        // Entry 1 of the first dialog leads to the document picker.
        ObjectDocumentActivity screen = openAndChoose(1);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());

        // The picked file has to exist in the cache dir before the result is delivered, since
        // PickedDocuments opens it from there.
        Files.write(new File(screen.getCacheDir(), "insurance").toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
        Uri picked = Uri.parse("content://" + PickedDocuments.AUTHORITY + "/insurance");
        // Delivers the picker's result as a user's pick would; the screen is expected to copy the
        // file, add the item, set RESULT_OK and finish.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));

        AttachmentItem item = Constants.INSTANCE.getAttachmentItems().get(0);
        assertEquals(1, item.attachmentType);
        assertTrue(!item.isNew && !item.attached && item.localFile && item.documentId < 0);
        // Reading the copy back shows that the content passed through the provider, not just the
        // name.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(item.fileUrl).toPath()), StandardCharsets.UTF_8));
        // The copy is expected under the app's external files dir, not in the cache dir the picked
        // file came from.
        assertTrue(item.fileUrl.startsWith(screen.getExternalFilesDir(null).getPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCameraNeedsItsPermissionAndItsPictureBecomesAnAttachment() {
        // Entries 0 and then 0 choose the camera; the permission is not granted yet, so a prompt
        // titled "Camera permission" is expected.
        ObjectDocumentActivity denied = openAndChoose(0, 0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Camera permission", ((android.widget.TextView) prompt.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // refused for good ("don't ask again"): the dialog that offers the app's settings
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the permission request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Robolectric also records a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(denied).getNextStartedActivity().getAction());
        // Answers the request with a refusal, which is expected to bring up a second dialog
        // leading to the app's settings.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale != prompt && rationale.isShowing());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(denied).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.taltator.mytrack.vts", settings.getDataString());

        Application app = ApplicationProvider.getApplicationContext();
        // The permission is granted on the application, so the new screen made next goes straight
        // to the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ObjectDocumentActivity screen = openAndChoose(0, 0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture's output Uri is expected to come from the app's file provider authority.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.taltator.mytrack.vts.provider", output.getAuthority());
        // The result carries no data; the picture is expected at the output Uri, and the
        // attachment's file name ends in .png.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        AttachmentItem item = Constants.INSTANCE.getAttachmentItems().get(0);
        assertEquals(0, item.attachmentType);
        assertTrue(item.fileUrl.endsWith(".png"));

        // Entries 0 and then 1 choose the gallery, which is expected to start a pick intent.
        ObjectDocumentActivity gallery = openAndChoose(0, 1);
        assertEquals(Intent.ACTION_PICK, shadowOf(gallery).getNextStartedActivity().getAction());
    }
}
