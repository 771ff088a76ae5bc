package app.media.picker

import android.content.DialogInterface

/**
 * Listener used to dismiss the clicked dialog.
 */
internal object DismissDialogListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The dialog may be null; then the click does nothing.
        dialog?.dismiss()
    }
}
