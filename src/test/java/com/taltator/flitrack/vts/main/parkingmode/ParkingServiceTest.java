/*
 * Starts ParkingService with two watched object ids in AppPreferences. It checks that the service
 * runs in the foreground, with a notification on its own channel whose text counts those ids.
 */
package com.taltator.flitrack.vts.main.parkingmode;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.extra.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParkingServiceTest {

    @Test
    public void theServiceWatchesInTheForegroundWithItsOwnChannel() {
        Context app = ApplicationProvider.getApplicationContext();
        // The ids are stored before the service is built, so its notification text counts them:
        // two ids give "Watching 2 parked objects".
        AppPreferences.getInstance(app).setParkingObjectIds(new ArrayList<>(Arrays.asList("3", "4")));
        // startCommand(0, 1) passes no flags and start id 1, the same path a real start takes.
        ParkingService service = Robolectric.buildService(ParkingService.class).create().startCommand(0, 1).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(ParkingService.CHANNEL_ID, notification.getChannelId());
        assertEquals("Watching 2 parked objects", shadowOf(notification).getContentText().toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel has to be registered with the NotificationManager, not only named on the
        // notification.
        assertNotNull(notifications.getNotificationChannel(ParkingService.CHANNEL_ID));
    }
}
