package app.media.picker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import app.tracking.core.common.dialog.PermissionDialog
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.mytrack.vts.R
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Base abstract class to be used by screens which
 * support media picking (images and documents)
 */
abstract class MediaPickerActivity : BaseActivity() {
    /**
     * Set only when a camera capture starts, and read back when the camera result arrives.
     */
    private var imageCaptureFile: File? = null
    /**
     * Base name for the next picked or captured file. It is set before each picker launches.
     * copyUriToFile replaces it with the picked item's display name, without the extension.
     */
    private var fileName = ""

    /**
     * The request codes are consecutive: 1000 for camera, 1001 for image and 1002 for document.
     * They must stay distinct so onActivityResult can route each result.
     */
    companion object {
        /**
         * Add request code when staring external activity to
         * capture camera intent. Used to verify is the same
         * result data in [MediaPickerActivity.onActivityResult]
         */
        private const val REQUEST_CAMERA = 1000

        /**
         * Add request code when opening gallery view
         * for picking images
         */
        private const val REQUEST_PICK_IMAGE = REQUEST_CAMERA + 1

        /**
         * Add request code when opening gallery view
         * for picking documents
         */
        private const val REQUEST_PICK_DOCUMENT = REQUEST_PICK_IMAGE + 1
    }

    /**
     * Called when an image or a document has been selected
     */
    abstract fun onFileSelected(file: File?, isDocument: Boolean)

    /**
     * Request [Manifest.permission.CAMERA] in order
     * to launch camera intent
     */
    private fun requestCameraPermission() {
        RxPermissions(this)
                .requestEach(Manifest.permission.CAMERA)
                .subscribe(object : Observer<Permission> {
                    override fun onComplete() {}
                    override fun onSubscribe(d: Disposable) {}
                    override fun onError(e: Throwable) {}
                    override fun onNext(permission: Permission) {
                        // Granted opens the camera. Denied but still askable does nothing, so the
                        // user can try again. Permanently denied offers the app settings screen.
                        if (permission.granted) startCameraIntent() else if (permission.shouldShowRequestPermissionRationale) { // Denied permission without ask never again
                        } else {
                            // Denied permission with ask never again
                            // Need to go to the settings
                            PermissionDialog.showRationale(
                                    this@MediaPickerActivity,
                                    getString(R.string.camera_permission), getString(R.string.camera_permission_take_image),
                                    getString(R.string.go_to_settings),
                                    getString(R.string.cancel), false,
                                    object : PermissionDialog.Listener {
                                        override fun onSettings() {
                                            openAppSettings()
                                        }

                                        override fun onCancel() {}
                                    }
                            )
                        }
                    }
                })
    }

    /**
     * Copy given input stream argument to give file argument
     */
    @Throws(FileNotFoundException::class)
    private fun copyStreamToFile(file: File, stream: InputStream) {
        // use closes the output stream even when the copy throws; the caller closes the input
        // stream.
        FileOutputStream(file).use { stream.copyTo(it) }
    }

    /**
     * Copy data from given Uri location to application external files
     */
    private fun copyUriToFile(uri: Uri): File {
        // The query only reads the display name; a null cursor leaves fileName unchanged.
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            fileName = cursor.getString(nameIndex)
            // Drop the extension, if the name has one
            val dotIndex = fileName.lastIndexOf('.')
            if (dotIndex >= 0) {
                // For example, "report.final.pdf" becomes "report.final"; the extension is added
                // back from the MIME type below.
                fileName = fileName.substring(0, dotIndex)
            }
        }
        // The extension comes from the MIME type, not the display name, so an unknown type gives a
        // file with no extension.
        val file = File(getExternalFilesDir(".2131886173"), fileName + getFileExtension(uri))
        val inputStream = contentResolver.openInputStream(uri)
        // If the provider returns no stream, nothing is copied, but the File is still returned.
        inputStream?.use { copyStreamToFile(file, it) }
        return file
    }

    /**
     * Create destination file Uri to store
     * captured intent from camera
     */
    private fun createCaptureUri(): Uri {
        // Camera output is always named "<fileName>.png", so captures with the same name reuse the
        // same path.
        imageCaptureFile = File(getExternalFilesDir(".2131886173"), "$fileName.png")
        // The authority must match the FileProvider declared for this app.
        return FileProvider.getUriForFile(
                this,
                "com.taltator.mytrack.vts.provider",
                imageCaptureFile!!
        )
    }

    /**
     * Get file extension based on give Uri argument
     */
    private fun getFileExtension(uri: Uri): String {
        // Only these three types map to an extension, and each result includes the leading dot.
        return when (contentResolver.getType(uri)) {
            "image/jpeg" -> ".jpeg"
            "image/png" -> ".png"
            "application/pdf" -> ".pdf"
            else -> ""
        }
    }

    /**
     * Open document picker intent with given arguments (mime and filename)
     * to allow user select specific document type
     */
    private fun openDocumentPicker(mime: String, filename: String) {
        // Kept for the later result, since the document is copied in onActivityResult after this
        // method returns.
        fileName = filename
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        // Limits the picker to content that can be opened as a stream, which copyUriToFile needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = mime
        startActivityForResult(intent, REQUEST_PICK_DOCUMENT)
    }

    /**
     * Pick an image either taken by camera
     * or selected from gallery view
     */
    private fun pickImage(filename: String, useCamera: Boolean) {
        fileName = filename
        if (useCamera) {
            // With the permission already granted the camera opens directly. Otherwise a prompt
            // explains why before the system request.
            if (isPermissionGranted(Manifest.permission.CAMERA)) {
                startCameraIntent()
            } else {
                PermissionDialog.showEnablePrompt(
                        this,
                        getString(R.string.camera_permission), getString(R.string.camera_permission_take_image),
                        getString(R.string.enable),
                        true,
                        object : PermissionDialog.ActionListener {
                            override fun onConfirm() {
                                requestCameraPermission()
                            }
                        })
            }
        } else {
            val intent = Intent(Intent.ACTION_PICK)
            // Select only PNG & JPG / JPEG
            intent.type = "image/jpeg,image/png"
            startActivityForResult(intent, REQUEST_PICK_IMAGE)
        }
    }

    /**
     * Start camera intent, where Uri result is provided
     * on request parameter [REQUEST_CAMERA]
     */
    private fun startCameraIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture Uri is created before launch, so imageCaptureFile is set when the result
        // arrives.
        val photoUri = createCaptureUri()
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, and onFileSelected is not called.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CAMERA -> {
                    // The camera writes straight into imageCaptureFile, so no copy is needed and
                    // the result data is not read.
                    imageCaptureFile?.let { onFileSelected(it, false) }
                }
                REQUEST_PICK_IMAGE -> {
                    // A result without a Uri produces no callback.
                    data?.data?.let {
                        // The copy runs on the calling thread inside onActivityResult.
                        onFileSelected(copyUriToFile(it), false)
                    }
                }
                REQUEST_PICK_DOCUMENT -> {
                    data?.data?.let {
                        onFileSelected(copyUriToFile(it), true)
                    }
                }
            }
        }
    }

    /**
     * Pick image either by camera or gallery view
     */
    fun showCameraOrGalleryDialog(filename: String) {
        val options = arrayOf<CharSequence>(
                getString(R.string.camera),
                getString(R.string.gallery))
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.select_image))
            // Back and outside touches do not close it; only Cancel or a choice does.
            setCancelable(false)
            setNegativeButton(getString(R.string.cancel), DismissDialogListener)
            // Indices follow the options array: 0 is camera, 1 is gallery.
            setItems(options) { _: DialogInterface?, which: Int ->
                when (which) {
                    0 -> pickImage(filename, true) // Camera
                    1 -> pickImage(filename, false) // Gallery
                }
            }
        }.show()
    }

    /**
     * Pick image or document
     */
    fun showDocumentOrImageDialog(mimeType: String, filename: String) {
        val options = arrayOf<CharSequence>(
                getString(R.string.image),
                getString(R.string.document))
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.select_document_or_image))
            setCancelable(false)
            setNegativeButton(getString(R.string.cancel), DismissDialogListener)
            // Index 0 opens the camera or gallery choice; index 1 opens the document picker with
            // the given MIME type.
            setItems(options) { _: DialogInterface?, which: Int ->
                when (which) {
                    0 -> showCameraOrGalleryDialog(filename) // Camera or gallery view
                    1 -> openDocumentPicker(mimeType, filename)
                }
            }
        }.show()
    }
}
