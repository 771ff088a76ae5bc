package com.taltator.flitrack.vts.roomdatabase.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A document of a vehicle: an image (type 0) or a PDF file, on the server or picked on the phone
 * (local, not uploaded yet).
 */
@Entity(tableName = "documents")
public class AttachmentItem implements Serializable {
    @PrimaryKey
    public int documentId;
    public int vehicleId;
    public int attachmentType;
    public String fileUrl;
    public boolean localFile;
    public String issueDate;
    public String expireDate;
    /** Picked on this phone and not on the server yet. */
    public boolean isNew;
    public boolean isDeleted;
    /** Already one of the device's documents when its screen opened. */
    public boolean attached;

    public int getAttachmentType() {
        return attachmentType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public boolean isLocalFile() {
        return localFile;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getExpireDate() {
        return expireDate;
    }
}
