/*
 * Builds an AlertDialog from the given texts, shows it at once and routes each button press to the
 * listener. The dialog is not returned, so callers cannot dismiss it themselves.
 */
package com.taltator.flitrack.vts.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Message dialogs with one or two buttons.
 */
object DialogUtil {

    interface SingleButtonListener {
        fun onPositiveClick()
    }

    interface TwoButtonListener {
        fun onPositiveClick()

        fun onNegativeClick()
    }

    @JvmStatic
    fun showSingleButtonDialog(context: Context, title: String, message: String, button: String,
                               cancelable: Boolean, listener: SingleButtonListener) {
        // With cancelable true, the back key can close the dialog, and then onPositiveClick is
        // never called.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(button) { _, _ -> listener.onPositiveClick() }
            .show()
    }

    @JvmStatic
    fun showTwoButtonDialog(context: Context, title: String, message: String, positive: String, negative: String,
                            cancelable: Boolean, listener: TwoButtonListener) {
        // Each button calls its callback and closes the dialog; a cancel by the back key calls
        // neither callback.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positive) { _, _ -> listener.onPositiveClick() }
            .setNegativeButton(negative) { _, _ -> listener.onNegativeClick() }
            .show()
    }
}
