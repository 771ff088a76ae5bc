package com.taltator.flitrack.vts.extra

import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem

/**
 * State shared between the device screens and their documents screen.
 */
object Constants {
    /** The documents of the device being added or edited, including those picked on the phone. */
    var attachmentItems: ArrayList<AttachmentItem> = ArrayList()
}
