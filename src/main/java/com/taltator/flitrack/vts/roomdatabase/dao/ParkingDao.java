/*
 * Room queries over parking_detail. The two LiveData reads emit again whenever the table changes,
 * while the count and the writes run synchronously on the calling thread.
 */
package com.taltator.flitrack.vts.roomdatabase.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.taltator.flitrack.vts.roomdatabase.entity.Detail;

import java.util.List;

/**
 * The watched parking objects.
 */
@Dao
public interface ParkingDao {

    @Query("SELECT * FROM parking_detail")
    LiveData<List<Detail>> getAll();

    @Query("SELECT * FROM parking_detail WHERE isSelected = 1")
    LiveData<List<Detail>> getSelected();

    /**
     * Returns the number of rows, which is 0 for an empty table.
     */
    @Query("SELECT COUNT(*) FROM parking_detail")
    Integer getParkingCount();

    /**
     * A Detail whose objectId already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Detail detail);

    @Delete
    void delete(Detail detail);
}
