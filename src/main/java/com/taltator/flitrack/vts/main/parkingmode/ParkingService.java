package com.taltator.flitrack.vts.main.parkingmode;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The parking watch that the main screen and the parking map start and stop.
 */
public class ParkingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
