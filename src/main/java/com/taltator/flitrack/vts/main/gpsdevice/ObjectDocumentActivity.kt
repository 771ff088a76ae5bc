package com.taltator.flitrack.vts.main.gpsdevice

import android.app.Activity
import android.os.Bundle
import app.media.picker.MediaPickerActivity
import com.taltator.flitrack.vts.extra.Constants
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem
import java.io.File

/**
 * The documents screen of a device: picks an image or a PDF and adds it to the device's
 * documents (Constants.attachmentItems), then returns to the device screen.
 */
class ObjectDocumentActivity : MediaPickerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            showDocumentOrImageDialog("application/pdf", "document_" + System.currentTimeMillis())
        }
    }

    override fun onFileSelected(file: File?, isDocument: Boolean) {
        if (file != null) {
            val item = AttachmentItem()
            // Documents picked on the phone take negative ids until the server gives them theirs.
            item.documentId = preferences.decrementAttachmentId()
            item.attachmentType = if (isDocument) 1 else 0
            item.fileUrl = file.absolutePath
            item.localFile = true
            item.isNew = true
            Constants.attachmentItems.add(item)
            setResult(Activity.RESULT_OK)
        }
        finish()
    }
}
