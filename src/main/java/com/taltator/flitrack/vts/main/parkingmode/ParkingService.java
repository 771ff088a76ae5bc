package com.taltator.flitrack.vts.main.parkingmode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.mytrack.vts.R;

/**
 * The parking watch that the main screen and the parking map start and stop. It runs in the
 * foreground, its notification saying how many parked objects (preferences' parking object ids)
 * it watches.
 */
public class ParkingService extends Service {
    /** The channel of the watch's notification. */
    public static final String CHANNEL_ID = "parking_watch";
    /** The id of the watch's own notification; the parking alerts use AppConstants.PARKING_NOTIFICATION_ID. */
    private static final int FOREGROUND_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26. Creating a channel that already exists is
        // allowed, so doing it on every start is harmless. Older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.parking_watch),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The count is read once per start command. The notification text stays unchanged until
        // the service is started again.
        int count = AppPreferences.getInstance(this).getParkingObjectIds().size();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.parking_watch))
                .setContentText(getString(R.string.parking_watch_running, count))
                .setOngoing(true)
                .build();
        // When the service is started with startForegroundService, this call must come promptly or
        // the system stops the app.
        startForeground(FOREGROUND_ID, notification);
        // After a kill, the system restarts the service with a null intent; the intent is never
        // read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound.
        return null;
    }
}
