package com.taltator.flitrack.vts.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started after a device is saved, to send its documents picked on the phone to the server.
 * The upload is not part of this build: the service stops at once.
 */
public class ObjectDocumentSyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
