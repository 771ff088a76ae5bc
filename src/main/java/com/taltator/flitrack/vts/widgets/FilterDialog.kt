/*
 * A full-screen dialog whose apply button reads four text fields at click time and hands their
 * trimmed values, blank ones as null, to the listener in the order group, sort, type, search.
 * Apply leaves the dialog open, and only cancel or dismissDialog closes it.
 */
package com.taltator.flitrack.vts.widgets

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.Fragment
import com.taltator.mytrack.vts.R

/**
 * The live map's filter: group, sort, vehicle type and search text, given to the apply listener.
 */
class FilterDialog(activity: Activity, fragment: Fragment) {
    private val dialog = AppCompatDialog(activity, R.style.FullScreenDialogUpDownAnimation)
    private var applyListener: ((String?, String?, String?, String?) -> Unit)? = null

    init {
        // The content view has to be set before the lookups below; otherwise they return null and
        // the safe calls attach nothing.
        dialog.setContentView(R.layout.dialog_filter)
        dialog.findViewById<android.view.View>(R.id.btnApplyFilter)?.setOnClickListener {
            // With no listener set, pressing apply does nothing.
            applyListener?.invoke(text(R.id.etFilterGroup), text(R.id.etFilterSort),
                text(R.id.etFilterType), text(R.id.etFilterSearch))
        }
        dialog.findViewById<android.view.View>(R.id.btnCancelFilter)?.setOnClickListener { dismissDialog() }
    }

    /** A field's text, or null when it is empty. */
    private fun text(id: Int): String? =
        dialog.findViewById<EditText>(id)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    fun setOnApplyListener(listener: (String?, String?, String?, String?) -> Unit) {
        applyListener = listener
    }

    fun showDialog() {
        dialog.show()
    }

    fun dismissDialog() {
        dialog.dismiss()
    }
}
