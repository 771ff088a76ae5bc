package com.taltator.flitrack.vts.main.gpsdevice

import com.taltator.flitrack.vts.widgets.BaseActivity

/**
 * The screen that edits one document (AppConstants.OBJECT_ID); its form is not part of this build.
 */
class ObjectDocumentDialogActivity : BaseActivity()
