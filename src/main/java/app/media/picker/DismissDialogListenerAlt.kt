package app.media.picker

import android.content.DialogInterface

/**
 * Listener used to dismiss the clicked dialog.
 */
internal object DismissDialogListenerAlt : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
