package com.taltator.flitrack.vts.roomdatabase.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A document of a vehicle: an image (type 0) or a PDF file, on the server or picked on the phone
 * (local). Room holds those picked on the phone until ObjectDocumentSyncService has sent them.
 */
@Entity(tableName = "documents")
public class AttachmentItem implements Serializable {
    /**
     * Not generated: the caller picks documentId, and a stored one with the same id is replaced.
     */
    @PrimaryKey
    public int documentId;
    public int vehicleId;
    public int companyId;
    /** One of the server's document types (getDocumentTypes). */
    public int documentTypeId;
    /**
     * 0 is an image; every other value is sent as a PDF.
     */
    public int attachmentType;
    /**
     * For a local document, the file path that the upload opens and sends.
     */
    public String fileUrl;
    public boolean localFile;
    public String issueDate;
    public String expireDate;
    /** Not for upload: the edit screen stores in Room only documents neither new nor attached. */
    public boolean isNew;
    public boolean isDeleted;
    /**
     * Already one of the device's documents when its screen opened: not stored for upload, not
     * counted among the documents added there, and its id goes with the update request.
     */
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
