package com.taltator.flitrack.vts.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.roomdatabase.AppDatabase;
import com.taltator.flitrack.vts.roomdatabase.dao.DocumentDao;
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;
import com.taltator.mytrack.vts.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.remote.api.ApiClient;
import app.remote.api.ApiResponse;
import app.remote.api.ApiService;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Started after a device is saved: sends the documents that the device screens left in Room
 * (picked on the phone) to the server, one at a time through uploadMiniImage. A document the
 * server took leaves Room; one it refused, or that could not be sent, stays for the next start.
 * It runs in the foreground with its notification and stops itself when done.
 */
public class ObjectDocumentSyncService extends Service {
    /** The channel of the upload's notification. */
    public static final String CHANNEL_ID = "document_upload";
    /**
     * Every start reuses this id, so they share one notification.
     */
    private static final int FOREGROUND_ID = 1003;
    private static final MediaType TEXT = MediaType.parse("text/plain");

    /** One run at a time: a start during a run waits for it, then sends what is still pending. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from Android O; creating the same one again on a later start just
        // keeps it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.document_upload),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.document_upload))
                .setContentText(getString(R.string.document_upload_running))
                .setOngoing(true)
                .build();
        // Promoted before the work is queued, so the service is in the foreground while it waits
        // too.
        startForeground(FOREGROUND_ID, notification);
        worker.execute(() -> {
            uploadPending();
            // stopSelf(startId) stops only if no newer start came; a later start keeps the service
            // until its own run ends.
            stopSelf(startId);
        });
        // If the process dies, nothing restarts it; the rows wait in Room for the next start.
        return START_NOT_STICKY;
    }

    private void uploadPending() {
        DocumentDao documents = AppDatabase.getInstance(this).documentDao();
        // The list is read once per run; rows added meanwhile wait for a later start.
        for (AttachmentItem item : documents.getPending()) {
            try {
                if (upload(item).isSuccess()) {
                    // A refused reply leaves the row, so it is tried again.
                    documents.delete(item);
                }
            } catch (Exception e) {
                // not sent: it stays in Room for the next start
                e.printStackTrace();
            }
        }
    }

    private ApiResponse<JsonObject> upload(AttachmentItem item) throws InterruptedException {
        AppPreferences preferences = AppPreferences.getInstance(this);
        ApiService api = ApiClient.getApiService(this);
        File file = new File(item.fileUrl);
        MultipartBody.Part content = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse(item.attachmentType == 0 ? "image/*" : "application/pdf"), file));
        // uploadMiniImage is a suspend call: this worker thread waits for its reply
        return BuildersKt.<ApiResponse<JsonObject>>runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                api.uploadMiniImage(item.vehicleId, item.companyId, item.documentTypeId,
                        text(file.getName()), text(item.fileUrl), text(preferences.getDateFormat()),
                        text(item.issueDate), text(item.expireDate), text(nameOf(file)),
                        text(preferences.getProjectId()), content, continuation));
    }

    /** The file's name without its extension. */
    private static String nameOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole: "scan.pdf" gives "scan", ".pdf" stays
        // ".pdf".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static RequestBody text(String value) {
        // A null value is still sent, as an empty part.
        return RequestBody.create(TEXT, value == null ? "" : value);
    }

    @Override
    public void onDestroy() {
        // shutdown lets a queued run finish but takes no new one.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
