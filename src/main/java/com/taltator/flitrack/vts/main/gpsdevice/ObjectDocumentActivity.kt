package com.taltator.flitrack.vts.main.gpsdevice

import android.app.Activity
import android.os.Bundle
import app.media.picker.MediaPickerActivity
import com.taltator.flitrack.vts.extra.Constants
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem
import com.taltator.flitrack.vts.widgets.SingleSelectionDialog
import com.taltator.mytrack.vts.R
import java.io.File

/**
 * The documents screen of a device: asks for the document's type (among those the device screen
 * fetched into the preferences), picks an image or a PDF and adds it to the device's documents
 * (Constants.attachmentItems), then returns to the device screen.
 */
class ObjectDocumentActivity : MediaPickerActivity() {
    private var documentTypeId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on first creation; after a recreation neither the dialog nor the picker
        // opens again.
        if (savedInstanceState == null) {
            val types = preferences.documentTypes
            if (types.isNullOrEmpty()) {
                // With no types known, the picker opens at once and the document keeps type id 0.
                pickDocument()
            } else {
                SingleSelectionDialog(this, R.style.FullScreenDialogUpDownAnimation).apply {
                    setTitle(getString(R.string.select_document_type))
                    setItems(types, 0)
                    setOnConfirm { id, _ ->
                        documentTypeId = id
                        pickDocument()
                    }
                    show()
                }
            }
        }
    }

    private fun pickDocument() {
        // The current time makes the name given here different on each pick.
        showDocumentOrImageDialog("application/pdf", "document_" + System.currentTimeMillis())
    }

    override fun onFileSelected(file: File?, isDocument: Boolean) {
        if (file != null) {
            val item = AttachmentItem()
            // Documents picked on the phone take negative ids until the server gives them theirs.
            item.documentId = preferences.decrementAttachmentId()
            // 1 marks a PDF document and 0 an image.
            item.attachmentType = if (isDocument) 1 else 0
            item.fileUrl = file.absolutePath
            item.localFile = true
            item.documentTypeId = documentTypeId
            // The device screens put the company id last under "vehicleId", over the vehicle id;
            // the edit screen sets the vehicle id itself when it saves.
            item.companyId = intent.getIntExtra("vehicleId", 0)
            // Neither new nor attached: on saving, the edit screen stores it in Room for
            // ObjectDocumentSyncService to upload and counts it among the device's documents.
            item.isNew = false
            item.attached = false
            Constants.attachmentItems.add(item)
            setResult(Activity.RESULT_OK)
        }
        // The screen finishes either way. With no file the result stays unset, which the caller
        // receives as RESULT_CANCELED.
        finish()
    }
}
