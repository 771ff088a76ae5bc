/*
 * Shows one document attachment full screen from the launching intent. An item of type 0 is loaded
 * as a bitmap into the main image view behind a spinner, while any other type just reveals a
 * document icon. Issue and expiry dates appear below, and the edit icon reopens
 * ObjectDocumentDialogActivity for the same object id.
 */
package com.taltator.flitrack.vts.main.gpsdevice

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem
import com.taltator.flitrack.vts.widgets.BaseActivity
import com.taltator.mytrack.vts.R

class FullScreenImageActivity : BaseActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)
        // Defaults to -1 when the extra is absent, and that value is passed unchanged to the edit
        // screen.
        val objectId = intent.getIntExtra(AppConstants.OBJECT_ID, -1)
        // The caller must supply an AttachmentItem here, because a missing extra makes this cast
        // throw before any view is filled.
        val item = intent.getSerializableExtra(AppConstants.ATTACHMENT_ITEM) as AttachmentItem



        // Type 0 is shown as an image; any other attachment shows the PDF icon
        if (item.getAttachmentType() == 0) {
            findViewById<AppCompatImageView>(R.id.ivPDFDocument).setVisibility(View.GONE)
            // The spinner stays visible until one of the listener callbacks below hides it.
            findViewById<ProgressBar>(R.id.pbFullScreen).setVisibility(View.VISIBLE)
            val rawUrl = item.getFileUrl()
            val urlToLoad = if (item.isLocalFile()) item.getFileUrl() else rawUrl
            // The current-time signature gives each load a new cache key, so an earlier cached
            // result for the same URL is not reused.
            Glide.with(this).asBitmap().load(urlToLoad).signature(ObjectKey(System.currentTimeMillis())).fitCenter().error(R.drawable.ic_error_image).listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    findViewById<ProgressBar>(R.id.pbFullScreen).setVisibility(View.GONE) // Handle errors
                    // Returning false leaves Glide to show the error drawable itself.
                    return false
                }

                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    findViewById<ProgressBar>(R.id.pbFullScreen).setVisibility(View.GONE)
                    // Returning false lets Glide place the bitmap into ivFullScreen as usual.
                    return false
                }
            }).into(findViewById<AppCompatImageView>(R.id.ivFullScreen))
        } else {
            findViewById<AppCompatImageView>(R.id.ivPDFDocument).setVisibility(View.VISIBLE)
        }
        // An empty issue date is shown as "--", while the expiry date is printed as given.
        findViewById<AppCompatTextView>(R.id.tvIssueDate).setText("Issue Date: "+(if (item.getIssueDate() == "") "--" else item.getIssueDate()))
        findViewById<AppCompatTextView>(R.id.tvExpireDate).setText("Expire Date: "+item.getExpireDate())
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        findViewById<AppCompatImageView>(R.id.ivEdit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Finishing first keeps this screen from staying on the back stack beneath the
                // edit screen.
                finish()
                startActivity(Intent(this@FullScreenImageActivity,ObjectDocumentDialogActivity::class.java).putExtra(AppConstants.OBJECT_ID, objectId))
            }
        })
    }
}
