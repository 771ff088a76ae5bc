package com.taltator.flitrack.vts.models

/**
 * One choice of a multi-choice list: its id ("0" for "all"), its text, whether it is checked and
 * its icon (a drawable id; 0 none, -1 a blank space).
 */
class SpinnerItem(val spinnerId: String, val spinnerText: String, var isChecked: Boolean, val imageId: Int)
