package app.tracking.core.common.dialog

import android.app.Activity
import android.content.Context
import com.taltator.flitrack.vts.utils.DialogUtil

/**
 * The dialogs that explain a permission before it is asked for, or after it was refused for good.
 */
object PermissionDialog {

    /**
     * Listener serves showRationale and ActionListener serves showEnablePrompt.
     */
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
        // Settings goes on the positive button and cancel on the negative; each tap is passed to
        // the listener as it is.
        DialogUtil.showTwoButtonDialog(context, title, message, settings, cancel, cancelable,
            object : DialogUtil.TwoButtonListener {
                override fun onPositiveClick() = listener.onSettings()
                override fun onNegativeClick() = listener.onCancel()
            })
    }

    /** Says why the permission is needed; confirming asks for it. */
    fun showEnablePrompt(activity: Activity, title: String, message: String, enable: String,
                         cancelable: Boolean, listener: ActionListener) {
        // The one button's tap is the only answer this passes to listener.onConfirm.
        DialogUtil.showSingleButtonDialog(activity, title, message, enable, cancelable,
            object : DialogUtil.SingleButtonListener {
                override fun onPositiveClick() = listener.onConfirm()
            })
    }
}
