package com.taltator.flitrack.vts.roomdatabase.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;

import java.util.List;

/**
 * The vehicles' documents picked on the phone, kept until the server has taken them.
 */
@Dao
public interface DocumentDao {

    /**
     * REPLACE: an item with a documentId already stored overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(List<AttachmentItem> items);

    /** The documents still to send, in the order they were picked (their local ids count down). */
    @Query("SELECT * FROM documents ORDER BY documentId DESC")
    List<AttachmentItem> getPending();

    /**
     * Matches the row by documentId alone.
     */
    @Delete
    void delete(AttachmentItem item);
}
