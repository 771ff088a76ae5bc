package app.tracking.core.common.dialog

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * The dialogs that explain a permission before it is asked for, or after it was refused for good.
 */
object PermissionDialog {

    interface Listener {
        fun onSettings()
        fun onCancel()
    }

    interface ActionListener {
        fun onConfirm()
    }

    /** The permission was refused for good: offers the app's settings, where it can be granted. */
    fun showRationale(context: Context, title: String, message: String, settings: String, cancel: String,
                      cancelable: Boolean, listener: Listener) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(settings) { _, _ -> listener.onSettings() }
            .setNegativeButton(cancel) { _, _ -> listener.onCancel() }
            .show()
    }

    /** Says why the permission is needed; confirming asks for it. */
    fun showEnablePrompt(activity: Activity, title: String, message: String, enable: String,
                         cancelable: Boolean, listener: ActionListener) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(enable) { _, _ -> listener.onConfirm() }
            .show()
    }
}
