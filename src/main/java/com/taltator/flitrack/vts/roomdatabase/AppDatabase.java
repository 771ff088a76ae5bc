/*
 * Room database holding the parking objects and the documents picked on the phone. getInstance
 * builds one shared instance on its first call and returns that same instance afterwards.
 */
package com.taltator.flitrack.vts.roomdatabase;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.taltator.flitrack.vts.roomdatabase.dao.DocumentDao;
import com.taltator.flitrack.vts.roomdatabase.dao.ParkingDao;
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;
import com.taltator.flitrack.vts.roomdatabase.entity.Detail;

/**
 * The app's own database.
 */
@Database(entities = {Detail.class, AttachmentItem.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // Built on first use; because getInstance is synchronized, two threads calling it at once
    // cannot build two databases.
    private static AppDatabase instance;

    public abstract ParkingDao parkingDao();

    public abstract DocumentDao documentDao();

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // Built from the application context rather than the caller's activity or service.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "vts_database").build();
        }
        return instance;
    }
}
