/*
 * Makes a bottom sheet dialog open fully expanded as soon as it appears. The single shared
 * listener finds the sheet's design_bottom_sheet frame and sets its BottomSheetBehavior to
 * STATE_EXPANDED. It casts the dialog, so it only works with a BottomSheetDialog.
 */
package com.taltator.flitrack.vts.fragments

import android.content.DialogInterface
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

internal object ExpandedOnShowListener: DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        (dialog as BottomSheetDialog)
            .apply {
                val bottomSheet =
                    findViewById<FrameLayout>(com.taltator.mytrack.vts.R.id.design_bottom_sheet)
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
    }
}
