package com.taltator.flitrack.vts.roomdatabase.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;

import java.util.List;

/**
 * The vehicles' documents kept on the phone.
 */
@Dao
public interface DocumentDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(List<AttachmentItem> items);
}
