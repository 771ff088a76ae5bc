package com.taltator.flitrack.vts.extra

import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem

/**
 * Request codes and map constants, and the state shared between the device screens and their
 * documents screen.
 */
object Constants {
    /** The request code of the location settings dialog: MainActivity hands its result on under this code. */
    const val REQUEST_CHECK_SETTINGS = AppConstants.requestCodeCheckSettings
    /** A map marker that stands for a vehicle. */
    const val MARKER_TYPE_VEHICLE = 1
    /** The fill alpha of geofence shapes. */
    const val GEOFENCE_ALPHA = 0.3f

    /** The documents of the device being added or edited, including those picked on the phone. */
    var attachmentItems: ArrayList<AttachmentItem> = ArrayList()
}
