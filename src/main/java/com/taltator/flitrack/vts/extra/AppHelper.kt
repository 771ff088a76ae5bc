/*
 * AppHelper gathers the app's shared helpers: an instance part tied to one Context and its
 * AppPreferences, and a companion of stateless functions. The instance methods read stored
 * preferences to style a GoogleMap and to pick the default map provider from stored JSON. They
 * also drive one looping siren MediaPlayer, which playSiren creates and stopSiren releases, so
 * those two are called in that order. The companion functions cover date windows and formatting in
 * the user's stored time zone, great-circle geometry for route points, label markers, document
 * downloads, styled text, checked list items, permissions and toasts. Several helpers chain:
 * downloadDocument resolves its target through getDocumentFile, interpolatePoints measures with
 * haversineMeters, and startOfDay, endOfDay and formatDateRange all take their zone from the
 * stored preferences.
 */
package com.taltator.flitrack.vts.extra

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.maps.android.SphericalUtil
import com.google.maps.android.ui.IconGenerator
import com.taltator.flitrack.vts.main.MainActivity
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.mytrack.vts.R

import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale
import android.location.Geocoder
import java.io.IOException
import java.util.TimeZone

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang3.time.DateUtils
import org.json.JSONObject

class AppHelper(private val mContext: Context) {
    /**
     * Preferences read by applyMapSettings and loadDefaultMapProvider; loadDefaultMapProvider also
     * writes the chosen provider back into them.
     */
    private val appPreferences = AppPreferences(mContext)
    /**
     * The single siren player. It is null until playSiren creates it, and null again after
     * stopSiren releases it.
     */
    private var sirenPlayer: MediaPlayer? = null
    companion object AppUtils {
        /**
         * Starts the in-app review flow. The request completes asynchronously and
         * ReviewFlowListener then launches the dialog, so nothing has been shown by the time this
         * returns.
         */
        @JvmStatic
        fun requestReview(context: Context) {
            val reviewManager = ReviewManagerFactory.create(context)
            val request = reviewManager.requestReviewFlow()
            request.addOnCompleteListener(ReviewFlowListener(reviewManager, context))
        }

        /**
         * Receives the review request result. The context must be a MainActivity, since the cast
         * on launch throws ClassCastException for any other context.
         */
        private class ReviewFlowListener(
            private val reviewManager: ReviewManager,
            private val context: Context
        ) : OnCompleteListener<ReviewInfo> {
            override fun onComplete(task: Task<ReviewInfo>) {
                // Only a successful request carries a ReviewInfo, and reading task.result from a
                // failed task would throw, so the failure branch only logs.
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val flow = reviewManager.launchReviewFlow(context as MainActivity, reviewInfo)
                    flow.addOnCompleteListener(ReviewFailureLogger)
                } else {
                    Log.d("App Review TAG", "There is some is issue")
                }
            }

            companion object {
                /**
                 * Logs on every completion of the launch task, whatever its outcome, so this
                 * message also appears after a normal review.
                 */
                private object ReviewFailureLogger : OnCompleteListener<Void> {
                    override fun onComplete(task: Task<Void>) {
                        Log.d("App Review TAG", "Review dialog not showing")
                    }
                }
            }
        }

        /**
         * Formats normalString with spannableString as its argument and colours that inserted text
         * black. For "Don't have an account? %s" and "Sign up" the text starts at index 23, so the
         * span covers 23 to 30. indexOf finds the first match, so if the same text also occurs
         * earlier in the template, that earlier copy is coloured instead.
         */
        fun highlightFormattedString(normalString: String, spannableString: String): SpannableString {
            // creating Spannable object based on normalString
            val signUpText: SpannableString
            signUpText = SpannableString(String.format(normalString, spannableString))

            // position of the highlighted string inside the formatted text
            val dataLabelStartIndex = signUpText.indexOf(spannableString)
            val dataLabelEndIndex = dataLabelStartIndex + spannableString.length
            signUpText.setSpan(
                ForegroundColorSpan(Color.BLACK),
                dataLabelStartIndex,
                dataLabelEndIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            return signUpText
        }

        /**
         * Accepts a from/to range of at most seven whole days and shows a toast for each
         * rejection. The millisecond difference is divided with integer truncation, so a gap of 8
         * days less 1 ms gives ddays 7 and is still accepted. Only dminute decides whether the
         * range is reversed.
         */
        @JvmStatic
        fun isWithinSevenDays(calFrom: Calendar, calTo: Calendar, context: Context): Boolean {
            var message = 0
            val diff = calTo.timeInMillis - calFrom.timeInMillis //result in millis
            val dseconds = diff / 1000
            val dminute = diff / (60 * 1000)
            val dhours = diff / (60 * 60 * 1000)
            val ddays = diff / (24 * 60 * 60 * 1000)
            // Example: calTo 30 seconds before calFrom gives diff -30000 and dminute 0, so this
            // branch is skipped and the range is accepted.
            return if (dminute < 0) {
                Log.e("dhours", "$dhours\t from millie${calFrom.timeInMillis}\tto millies${calTo.timeInMillis}")
                message = R.string.to_date_must_be_grater_then_from_date
                Toast.makeText(context, context.getString(message), Toast.LENGTH_LONG).show()
                false
            } else if (ddays <= 7) {
                true
            } else {
                message = R.string.date_difference_not_allow_more_then_seven_day
                Toast.makeText(context, context.getString(message), Toast.LENGTH_LONG).show()
                false
            }
        }

        /**
         * Adds a marker whose icon is a white label bubble showing geoName. The generator rotates
         * the bubble a quarter turn and turns its content back by the same amount, so the text
         * stays level. Anchor (0, 0.5) puts the middle of the icon's left edge on latLngPoint.
         * Each call builds a new IconGenerator and adds a new marker, and the returned Marker is
         * the handle for updating or removing it.
         */
        fun addGeoMarker(latLngPoint: LatLng, context: Context, googleMap: GoogleMap, geoName: String): Marker {
            val labelGenerator = IconGenerator(context)
            labelGenerator.setRotation(90)
            labelGenerator.setContentRotation(-90)
            labelGenerator.setStyle(IconGenerator.STYLE_WHITE)
            val markerOptions = MarkerOptions().apply {
                position(latLngPoint)
                icon(BitmapDescriptorFactory.fromBitmap(labelGenerator.makeIcon(geoName)))
                anchor(0f, 0.5f)
            }
            return googleMap.addMarker(markerOptions)
        }

        /**
         * Builds the same sideways white label marker as addGeoMarker, with the same rotation,
         * style and anchor.
         */
        fun addIndexedGeoMarker(
            latLngPoint: LatLng, context: Context,
            googleMap: GoogleMap,
            geoName: String,
            index: Int
        ): Marker {
            val labelGenerator = IconGenerator(context)
            labelGenerator.setRotation(90)
            labelGenerator.setContentRotation(-90)
            labelGenerator.setStyle(IconGenerator.STYLE_WHITE)
            val markerOptions = MarkerOptions().apply {
                position(latLngPoint)
                icon(BitmapDescriptorFactory.fromBitmap(labelGenerator.makeIcon(geoName)))
                anchor(0f, 0.5f)
            }
            return googleMap.addMarker(markerOptions)
        }

        /**
         * Returns the parsed colour with its own alpha scaled by alphaFactor and rounded, keeping
         * red, green and blue. For "#FF0000" and 0.5, the alpha 255 becomes round(127.5) = 128.
         * Color.parseColor throws IllegalArgumentException for text it cannot parse.
         */
        fun colorWithAlpha(
            inputColor: String,
            alpha: Int?,
            alphaFactor: Float
        ): Int {
            // Color code to alter
            val color = Color.parseColor(inputColor) //The color u want to change.
            return Color.argb(
                Math.round(Color.alpha(color) * alphaFactor), Color.red(color),
                Color.green(color), Color.blue(color)
            )
        }

        /**
         * Returns the poly point closest, by spherical distance, to the northeast corner of the
         * given bounds. poly[0] is read before the loop, so the list must not be empty. The 0.0
         * starting distance makes the first point's distance the initial minimum, and closer
         * points then replace it.
         */
        fun nearestPoint(location: LatLngBounds, poly: ArrayList<LatLng>): LatLng {
            val myLatLng = location.northeast
            var distance = 0.0
            var nearest_poly_point = poly[0]
            var i = 0
            while (i < poly.size) {
                val current_poly_point = poly[i]
                val current_distance = SphericalUtil.computeDistanceBetween(current_poly_point, myLatLng)
                if (distance == 0.0) {
                    distance = current_distance
                    nearest_poly_point = current_poly_point
                }
                if (current_distance < distance) {
                    distance = current_distance
                    nearest_poly_point = current_poly_point
                }
                i++
            }
            return nearest_poly_point
        }

        /**
         * Great-circle destination: moves d metres from start along the bearing, in degrees
         * clockwise from north. dOverR is the angular distance in radians. Example: from (0, 0)
         * with bearing 0 and d = 111237 m, dOverR is about 0.017453, so lat2 is about 1 degree and
         * the longitude stays 0.
         */
        fun destinationPoint(start: LatLng, d: Double, bearing: Double): LatLng {
            val dOverR = d / 6373403.00000 // an approximate measure of
            // the radius of the earth in meters
            val brng = Math.toRadians(bearing) // the bearing angle
            // in radians
            val lat1 = Math.toRadians(start.latitude) // the start
            // latitude
            // in radians
            val lng1 = Math.toRadians(start.longitude) // the start
            // lngitude
            // in radians
            val lat2 = asin(sin(lat1) * cos(dOverR) + cos(lat1) * sin(dOverR) * cos(brng))
            val a = atan2(
                sin(brng) * sin(dOverR) * cos(lat1),
                cos(dOverR) - sin(lat1) * sin(lat2)
            )
            val lng2 = lng1 + a
            // The Maps LatLng constructor normalises the longitude into the range -180 to 180, so
            // a path across the antimeridian still yields a valid point.
            return LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2))
        }

        /**
         * Parses "HH:mm" text into minutes since midnight, so "07:30" gives 7*60 + 30 = 450. Text
         * without a colon throws IndexOutOfBoundsException, and non-digits throw
         * NumberFormatException.
         */
        fun timeToMinutes(hhmm: String): Int{
            val parts = hhmm.split(":")
            return parts[0].toInt()*60 + parts[1].toInt()
        }

        /**
         * Maps a document URL to its local target file inside a folder named by R.string.document
         * in the app's external files area, creating that folder when it is missing. The name is
         * the URL path's base name plus its extension, so ".../files/report.pdf" becomes
         * report.pdf. The result is null when the folder cannot be created or the URL is
         * malformed. The file itself is only named here, never created.
         */
        fun getDocumentFile(context: Context, documentUrl: String): File? {
            val fileSd = File(context.getExternalFilesDir(".2131886173")!!.path + File.separator + context.getString(R.string.document))
            var file: File? = null
            // mkdirs runs only when the folder is missing, so an existing folder counts as success
            // and a failed mkdirs leaves file null.
            if (if (!fileSd.exists()) fileSd.mkdirs() else true){
                try {
                    val url = URL(documentUrl)
                        file = File(fileSd.absolutePath + File.separator +
                                FilenameUtils.getBaseName(url.path) + "." +
                                FilenameUtils.getExtension(url.path))
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }

            }
            return file
        }

        /**
         * Removes a posted notification by its id. An id with no notification showing is ignored.
         */
        @JvmStatic
        fun cancelNotification(context: Context, notificationId: Int) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        }

        /**
         * Enqueues a system DownloadManager download of url into the file chosen by
         * getDocumentFile, then shows a short toast. The download runs outside the app, over
         * metered and roaming networks, with progress shown and a notification kept after
         * completion. When getDocumentFile gives null, nothing is enqueued and no toast shows. Any
         * exception, such as a URL scheme the request rejects, is printed and swallowed.
         */
        fun downloadDocument(context: Context, url: String) {
            try {
                val file = getDocumentFile(context, url)
                if (file != null) {
                    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val request = DownloadManager.Request(Uri.parse(url))
                        .setTitle(file.name)
                        .setDescription(context.getString(R.string.downloading_label))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationUri(Uri.fromFile(file))
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                    downloadManager.enqueue(request)
                    Toast.makeText(context, context.getString(R.string.download_started_label), Toast.LENGTH_SHORT).show()
                }
            } catch (ex: Exception) {ex.printStackTrace()
            }
        }

        /**
         * Splits the segment from sp to ep into points about 2 m apart and ends the list with ep.
         * sp itself is included only when the points are 2 m or less apart, in which case the
         * result is just sp and then ep. The for loop runs exactly once.
         */
        fun interpolatePoints(sp: LatLng, ep: LatLng): ArrayList<LatLng> {
            var stp = sp
            val list = ArrayList<LatLng>()
            for (i in 1..1) {
                var currentDistance = haversineMeters(sp, ep)
                val desiredDistance = 2.0
                // haversineMeters returns metres, so desiredDistance is 2 m. The step vector is
                // fixed from the original sp to ep span. For example, 10 m apart gives fraction
                // 0.2, which is five equal steps.
                val fraction = desiredDistance / currentDistance
                val dlat = fraction * (ep.latitude - sp.latitude)
                val dlng = fraction * (ep.longitude - sp.longitude)
                if (currentDistance > desiredDistance) {
                    // Each pass steps from the previous point by the fixed dlat and dlng, then
                    // remeasures to ep, and stops once within 2 m; ep is appended after the loop.
                    while (currentDistance > desiredDistance) {
                        stp = LatLng(
                            stp.latitude + dlat,
                            stp.longitude + dlng
                        )
                        currentDistance = haversineMeters(stp, ep)
                        list.add(stp)
                    }
                } else {
                    list.add(sp)
                }
            }
            list.add(ep)
            return list
        }

        /**
         * Haversine distance in metres. R is the earth radius in miles and the factor 1609 turns
         * miles into metres, giving an effective radius of about 6369629 m. a is the squared
         * half-chord between the points and c the central angle in radians.
         */
        private fun haversineMeters(
            p1: LatLng,
            p2: LatLng
        ): Double {
            val R = 3958.75 // Miles
            val dLat = Math.toRadians(p2.latitude - p1.latitude)
            val dLng = Math.toRadians(p2.longitude - p1.longitude)
            val sindLat: Double = sin(dLat / 2)
            val sindLng: Double = sin(dLng / 2)
            val a = sindLat.pow(2.0) + sindLng.pow(2.0) * cos(
                Math.toRadians(p1.latitude)
            ) * cos(Math.toRadians(p2.latitude))
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            val distance: Double = R * c * 1609 // Convert to meters
            return distance
        }

        /**
         * Turns on the map's my-location layer only when fine location is already granted. It
         * never asks for the permission, so without it the layer is left as it was and only the
         * check result is logged.
         */
        fun enableMyLocation(context: Context, mGoogleMap: GoogleMap) {
            // Check if permissions are granted, if so, enable the my location layer
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //noinspection MissingPermission
                Log.e("if fragment_tracking", "" + ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ).toString()
                )
                mGoogleMap.setMyLocationEnabled(true)
            } else {
                Log.e("else fragment_tracking", "" + ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ).toString()
                )
            }
        }

        /**
         * For example, "report" becomes "report_" followed by the current epoch milliseconds, so
         * names made in different milliseconds differ.
         */
        fun appendTimestamp(name: String): String {
            return name + "_" + System.currentTimeMillis()
        }

        /**
         * Compass heading from start to end in degrees clockwise from north, in the range -180 to
         * 180. Due east gives 90 and due west gives -90.
         */
        fun headingDegrees(start: LatLng, end: LatLng): Float {
            val d = SphericalUtil.computeHeading(start, end)
            return d.toFloat()
        }

        /**
         * Last millisecond of the date's day, 23:59:59.999, in the time zone stored in preferences
         * rather than the device zone. It pairs with startOfDay to bound a whole day.
         */
        @JvmStatic
        fun endOfDay(date: Date, context: Context): Date {
            val calendar = getTimeZoneCalendar(context)
            calendar.time = date
            calendar[Calendar.HOUR_OF_DAY] = 23
            calendar[Calendar.MINUTE] = 59
            calendar[Calendar.SECOND] = 59
            calendar[Calendar.MILLISECOND] = 999
            return calendar.time
        }

        /**
         * Formats epoch millis with the pattern in English, so month and day names do not follow
         * the device language, and uses the device default time zone. The formatter is built
         * before the try, so an invalid pattern still throws IllegalArgumentException to the
         * caller; the catch covers only formatting and returns "".
         */
        @JvmStatic
        fun formatMillis(dateFormat: String, millis: Long): String {
            val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH)
            return try {
                val date1 = Date(millis)
                formatter.format(date1)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        /**
         * Parses stringDate and reformats it with the same pattern, which normalises it: with
         * "HH:mm", "7:5" becomes "07:05". A parse failure yields "", while an invalid pattern
         * throws before the try.
         */
        fun formatStringDate(dateFormat: String, stringDate: String): String {
                var dateInString = ""
                    val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH)
                try {
                    val date1 = formatter.parse(stringDate)
                     dateInString = formatter.format(date1!!)
                    Log.e("time", dateInString)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            return dateInString
        }

        /**
         * Converts stringDate from dateFormat to returnFormate, so "HH:mm" "14:05" to "hh:mm a"
         * gives "02:05 PM" in an English locale. The output formatter uses the device default
         * locale, unlike the English parser. Both use the device default time zone, so the time is
         * not shifted.
         */
        fun convertDateFormat(dateFormat: String, stringDate: String, returnFormate: String): String {
            val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH)
            val calendar = Calendar.getInstance()
            try {
                val date1 = formatter.parse(stringDate)
                // If parsing fails, the method returns "", as formatStringDate does, and not the
                // current moment in returnFormate.
                calendar.time = date1!!
                Log.e("time", formatter.format(date1))
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
            val formatter1 = SimpleDateFormat(returnFormate)
            return formatter1.format(calendar.time)
        }

        /**
         * Renders the drawable resId as a marker bitmap. makeIcon() without text draws only the
         * background set here.
         */
        fun createMarkerBitmap(context: Context, resId: Int): Bitmap {
            val iconGenerator = IconGenerator(context)
            iconGenerator.setBackground(ResourcesCompat.getDrawable(context.resources, resId, null))
            return iconGenerator.makeIcon()
        }

        /**
         * Converts dp to pixels by screen density and truncates the result, so 10 dp at density
         * 2.625 is 26.25 and returns 26.
         */
        @JvmStatic
        fun dpToPx(mContext: Context, dp: Int): Int {
            val r = mContext.resources
            return (dp * r.displayMetrics.density).toInt()
        }

        /**
         * Builds a JSON string with the device's manufacturer, model, brand, build type and tags,
         * hardware, SDK level and release name. A JSONException from put yields "".
         */
        @JvmStatic
        fun getDeviceInfo(): String {
           return try {
                val deviceInfo = JSONObject()
                deviceInfo.put("manufacturer", Build.MANUFACTURER)
                deviceInfo.put("model", Build.MODEL)
                deviceInfo.put("brand", Build.BRAND)
                deviceInfo.put("type", Build.TYPE)
                deviceInfo.put("tags", Build.TAGS)
                deviceInfo.put("hardware", Build.HARDWARE)
                deviceInfo.put("sdk", Build.VERSION.SDK_INT)
                deviceInfo.put("release", Build.VERSION.RELEASE)
                deviceInfo.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }

        }

        /**
         * Localised on/off label. Only "on", in any case, gives R.string.on; every other value,
         * including "" and "1", gives R.string.off.
         */
        @JvmStatic
        fun getOnOffLabel(mContext: Context, onOff: String): String {
            return if (onOff.equals("on", true))
                    mContext.getString(R.string.on)
                else
                 mContext.getString(R.string.off)
        }

       //builds a comma-separated string of the checked listview items
        @JvmStatic
        fun getSelectedItems(listView: ListView, list: ArrayList<String>): String {
            // Adapter position i is read as list[i], so list must cover every checked position.
            // Checked positions 0 and 2 with ["A","B","C"] give "A,C". A null adapter counts as
            // zero items and gives "".
            val cntChoice = if (listView.adapter != null) listView.adapter.count else 0
            var sBuilder = ""
            for (i in 0 until cntChoice) {
                if (listView.isItemChecked(i)) {
                    sBuilder = if (sBuilder.isNotEmpty()) {
                        "$sBuilder,${list[i]}"
                    } else {
                        list[i]
                    }
                }
            }
            return sBuilder
        }

        /**
         * Like getSelectedItems, but takes each checked item's text from the list view itself
         * through getItemAtPosition. The adapter must be set, since its count is read directly.
         */
        @JvmStatic
        fun getCheckedItemsText(listView: ListView): String {
            val adapter = listView.adapter
            val cnt = adapter.count
            var checkedText = ""
            for (i in 0 until cnt) {
                if (listView.isItemChecked(i)) {
                    // A comma goes only before the second and later items, so checked items "A"
                    // and "C" give "A,C".
                    checkedText = if (checkedText.isNotEmpty()) "$checkedText," else ""
                    checkedText += listView.getItemAtPosition(i)
                }
            }
            return checkedText
        }

        /**
         * First millisecond of the date's day, 00:00:00.000, in the stored time zone; endOfDay
         * gives the matching end.
         */
        @JvmStatic
        fun startOfDay(date: Date, context: Context): Date {
            val calendar = getTimeZoneCalendar(context)
            calendar.time = date
            calendar[Calendar.MILLISECOND] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.HOUR_OF_DAY] = 0
            return calendar.time
        }

        /**
         * "12", in any case, selects the 12-hour pattern "hh:mm a"; any other value, such as "24"
         * or "", gives "HH:mm".
         */
        @JvmStatic
        fun getTimePattern(format: String): String {
            return if (format.equals("12", true)) {
                "hh:mm a"
            } else {
                "HH:mm"
            }
        }

        /**
         * True only when the stored pattern is exactly "hh:mm a", the 12-hour value that
         * getTimePattern returns.
         */
        @JvmStatic
        fun isTwelveHour(context: Context): Boolean {
            val preferences = AppPreferences(context)
            return preferences.timeFormat == "hh:mm a"
        }

        /**
         * Calendar in the stored time zone id. TimeZone.getTimeZone falls back to GMT for an id it
         * does not know, so a bad stored id gives GMT rather than an error.
         */
        @JvmStatic
        fun getTimeZoneCalendar(mContext: Context): Calendar {
            val preferences = AppPreferences.getInstance(mContext)
            return Calendar.getInstance(TimeZone.getTimeZone(preferences.timeZone),Locale.ENGLISH)
        }

        /**
         * Date formatter with the given pattern in English and the stored time zone, so formatted
         * times match calendars from getTimeZoneCalendar.
         */
        @JvmStatic
        fun getUserDateFormat(mContext: Context, pattern: String): SimpleDateFormat {
            val dateFormat = SimpleDateFormat(pattern,Locale.ENGLISH)
            val preferences = AppPreferences.getInstance(mContext)
            dateFormat.timeZone = TimeZone.getTimeZone(preferences.timeZone)
            return dateFormat
        }

        /**
         * Shows one date when both calendars fall on the same day, otherwise "from - to", each in
         * the stored date format and zone. DateUtils.isSameDay throws IllegalArgumentException
         * when either date is null, so both calendars must be given despite the nullable types.
         */
        @JvmStatic
        fun formatDateRange(context: Context, calFrom: Calendar?, calTo: Calendar?): String {
            return if (DateUtils.isSameDay(calFrom?.time, calTo?.time)) {
                val session = AppPreferences.getInstance(context)
                getUserDateFormat(context, session.dateFormat).format(calFrom?.time)

            } else {
                getUserDateFormat(context, AppPreferences.getInstance(context).dateFormat)
                    .format(calFrom?.time) + " - " +
                        getUserDateFormat(context, AppPreferences.getInstance(context).dateFormat)
                            .format(calTo?.time)
            }
        }
        /**
         * True when the text holds at least one space character; tabs and other whitespace are not
         * counted.
         */
        @JvmStatic
        fun hasSpace(editText: EditText): Boolean = editText.text.toString().contains(" ")

        /**
         * True only when every permission is granted. An empty array gives true, and a null entry
         * throws at the !!.
         */
        fun hasPermissions(mContext: Context, permissions: Array<String?>): Boolean {
            return if (permissions.all {
                    ContextCompat.checkSelfPermission(
                        mContext, it!!
                    ) == PackageManager.PERMISSION_GRANTED
                }) {
                true
            } else {
                false
            }
        }

        /**
         * Hides the soft keyboard for the view's window. A null context throws inside the try, and
         * the exception is only printed.
         */
        @JvmStatic
        fun hideKeyboard(context: Context?, view: View?) {
            try {
                val inputMethodManager = context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Colours the range from start to end red and bold in msg and shows it in the TextView.
         * The end index is exclusive: for "No data for Bus 12", start 12 and end 18 cover "Bus
         * 12".
         */
        fun highlightText(msg: String, start: Int, end: Int, tvNoDataAvailable: TextView) {
            val spanTxt = Spannable.Factory.getInstance().newSpannable(msg)
            val boldSpan = StyleSpan(Typeface.BOLD)
            spanTxt.setSpan(ForegroundColorSpan(Color.RED),start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanTxt.setSpan(boldSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            tvNoDataAvailable.setText(spanTxt, TextView.BufferType.SPANNABLE)
        }

        /**
         * Rejects a field whose text is empty after trimming, from both ends, every character with
         * code 32 or below. first advances past leading ones, then last moves back over trailing
         * ones. For "  ab ", first stops at 2 and last at 3, giving "ab"; for all spaces, first
         * passes last and the result is empty. An empty result shows errorMessage in a snackbar on
         * view and moves focus to the field.
         */
        fun  validateNotBlank(editText: EditText, errorMessage: String, view: View): Boolean{
            var string = editText.text.toString()
            var first: Int
            var last: Int

            first = 0
            last = string.length -1

            var startFound = false
            while (first <= last) {
                val c = if (!startFound) string[first] else string[last]
                val startedSpace = c.toInt() <= 32

                if (!startFound) {
                    if (!startedSpace)
                        startFound = true
                    else
                        first += 1
                } else {
                    if (startedSpace)
                        last -= 1
                    else
                        break
                }
            }

             string = string.subSequence(first, last + 1).toString()

            return if (string.isEmpty()){
                showSnackbar(view, errorMessage)
                editText.requestFocus()
                false
            } else
                true
        }
        /**
         * True when the package name contains "findme", as a plain case-sensitive substring test.
         */
        @JvmStatic
        fun isFindMe(packageName: String): Boolean {
            return packageName.contains("findme")
        }

        /**
         * The same case-sensitive substring test, for "gpsdeskretail".
         */
        @JvmStatic
        fun isGpsDeskRetail(packageName: String): Boolean {
            return packageName.contains("gpsdeskretail")
        }

        /**
         * Tests lngCode as a substring of the text form of all installed locales, such as "[af,
         * af_NA, ...]". So "en" matches through any locale containing those letters, and a code
         * with a region must be written as Locale.toString gives it, such as "en_US".
         */
        @JvmStatic
        fun hasLocale(lngCode: String): Boolean {
            val locales: Array<Locale> = Locale.getAvailableLocales() // set of locales

            val countryList = Arrays.toString(locales)  // converting set to list
            return countryList.contains(lngCode)
        }

        /**
         * The first two checks ignore case, while the other two are case-sensitive substring
         * tests. A null keyword fails both equals checks and then throws NullPointerException at
         * the !!.
         */
        fun isSensitiveKeyword(keyword: String?): Boolean {
            return keyword.equals("male", true) ||
                    keyword.equals("female", true) ||
                    keyword!!.contains("pistol") ||
                    keyword.contains("raifal")
        }

        /**
         * False for empty text; otherwise the whole text must match the platform's EMAIL_ADDRESS
         * pattern, not merely contain an address.
         */
        fun isValidEmail(target: CharSequence): Boolean {
            return if (TextUtils.isEmpty(target)) {
                false
            } else {
                Patterns.EMAIL_ADDRESS.matcher(target).matches()
            }
        }

        /**
         * True when the package name contains "weapon", as a case-sensitive substring test.
         */
        @JvmStatic
        fun isWeaponPackage(packageName: String): Boolean {
            return packageName.contains("weapon")
        }

        /**
         * Opens the dialer with the number filled in. ACTION_DIAL does not place the call, so no
         * call permission is needed.
         */
        @JvmStatic
        fun dialNumber(mContext: Context, mobileNumber: String) {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$mobileNumber")
            mContext.startActivity(intent)
        }

        /**
         * Long-duration toast; showShortToast and showEndToast use the short duration.
         */
        @JvmStatic
        fun showToast(mContext: Context, message: String) {
            val toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG)
            toast.show()
        }

        /**
         * Short snackbar on view. Snackbar.make searches upward from view for a suitable parent
         * and throws when it finds none, so view must be attached to a layout.
         */
        @JvmStatic
        fun showSnackbar(view: View, message: String) {
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
            snackbar.show()
        }

        /**
         * Passes the nullable context straight to Toast.makeText.
         */
        @JvmStatic
        fun showShortToast(context: Context?, message: String) {
            val toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            toast.show()
        }

        @JvmStatic
        fun showEndToast(mContext: Context, message: String) {
            val toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
            // The toast sits at the end edge, 50 px in.
            toast.setGravity(Gravity.END, 50, 0)
            toast.show()
        }

    }


    /** Applies the stored map type position, as applyMapStyle does with a given one. */
    fun applyMapSettings(googleMap: GoogleMap?) {
        applyMapStyle(googleMap, appPreferences.mapTypePosition)
    }


    /**
     * Applies a map position: 1 is the normal map, with the dark raw style in night mode and no
     * style otherwise, and 2 is satellite. A null map is ignored. Only position 1 sets a style, so
     * switching from 1 to 2, 3 or 4 keeps whichever style was last set.
     */
    fun applyMapStyle(googleMap: GoogleMap?, mapType: Int){
        googleMap?.also {
            when (mapType) {
                1 -> {
                    // Stored position 3 maps to hybrid and 4 to terrain. Any other value leaves the
                    // map unchanged.
                    it.setMapType(GoogleMap.MAP_TYPE_NORMAL)
                    // uiMode is masked to its night bits, so a uiMode that has UI_MODE_NIGHT_YES
                    // together with a UI type bit still takes the dark branch.
                    when(mContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK){
                        Configuration.UI_MODE_NIGHT_NO -> it.setMapStyle(null)
                        Configuration.UI_MODE_NIGHT_YES -> it.setMapStyle(MapStyleOptions.loadRawResourceStyle(mContext, R.raw.google_dark_map_style))
                        Configuration.UI_MODE_NIGHT_UNDEFINED -> it.setMapStyle(null)
                    }

                }
                2 -> it.setMapType(GoogleMap.MAP_TYPE_SATELLITE)
                3 -> it.setMapType(GoogleMap.MAP_TYPE_HYBRID)
                4 -> it.setMapType(GoogleMap.MAP_TYPE_TERRAIN)
            }
        }
    }

    /**
     * Picks the map provider from the stored JSON list of MapTypeBean entries. Each entry flagged
     * isDefaultMap is saved back as the current provider; mapId 1 selects Google and any other id
     * selects OSM, and with several flagged entries the last one wins. Missing or empty data
     * selects OSM. A list with no flagged entry changes nothing, and a parse error is printed and
     * leaves the provider as it was.
     */
    fun loadDefaultMapProvider(){
        try {
            if (appPreferences.mapProviderData != null && !appPreferences.mapProviderData.equals("")){
                val mapListType = object : TypeToken<java.util.ArrayList<MapTypeBean>>() {

                }.type
                val mapList = Gson().fromJson<java.util.ArrayList<MapTypeBean>>(
                    appPreferences.mapProviderData!!, mapListType
                )
                for (map in mapList){
                    if (map.isDefaultMap) {
                        val value = Gson().toJson(map)
                        appPreferences.setMapProvider(value)

                        if (map.mapId == 1){
                            VTSApplication.getInstance().setMapProvider(MapProvider.MAP_PROVIDER_GOOGLE)
                        } else {
                            VTSApplication.getInstance().setMapProvider(MapProvider.MAP_PROVIDER_OSM)
                        }
                    }
                }
            } else{
                VTSApplication.getInstance().setMapProvider(MapProvider.MAP_PROVIDER_OSM)
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * Sets the status bar colour from the colour resource on Lollipop and later. On Lollipop and
     * Lollipop MR1, that colour is then replaced with black, so only later releases show the given
     * colour. Older releases are left unchanged.
     */
    fun setStatusBarColor(activity: Activity, colour: Int) {
        val currentapiVersion = Build.VERSION.SDK_INT
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window
            window.statusBarColor = ContextCompat.getColor(activity, colour)
            if (currentapiVersion == Build.VERSION_CODES.LOLLIPOP ||
                currentapiVersion == Build.VERSION_CODES.LOLLIPOP_MR1
            ) {
                val windowForBlack = activity.window
                windowForBlack.statusBarColor = ContextCompat.getColor(
                    activity,
                    android.R.color.black
                )
            }
        }
    }
    /** Whether a port's reading means on: "ON", "1" or "TRUE", in any case. */
    fun getPortStatus(port: String, value: String): Boolean =
        value.equals("ON", true) || value == "1" || value.equals("TRUE", true)

    /** Street addresses of positions, from the platform's geocoder. */
    object AddressHelper {
        /** The position's address on one line; null when the geocoder finds none or fails. */
        fun getAddress(context: Context, latitude: Double, longitude: Double, userName: String): String? = try {
            // The synchronous overload asks for one result and blocks until the geocoder answers.
            // Only IOException is caught, so a latitude or longitude out of range still throws
            // IllegalArgumentException.
            Geocoder(context, Locale.ENGLISH).getFromLocation(latitude, longitude, 1)?.firstOrNull()?.getAddressLine(0)
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Starts the siren on a loop, creating the player from R.raw.siren on first use and reusing it
     * afterwards. MediaPlayer.create returns null when the resource cannot be prepared, and the !!
     * then throws.
     */
    fun playSiren(){
        if (sirenPlayer == null) {
            sirenPlayer = MediaPlayer.create(mContext, R.raw.siren)
        }
        // here we set the looping param to true
        sirenPlayer!!.isLooping = true
        // this is play the audio
        sirenPlayer!!.start()
    }

    /**
     * Stops and releases the siren only while it is playing, then clears sirenPlayer so the next
     * playSiren builds a new player. A paused or finished player is left as it is.
     */
    fun stopSiren(){
        sirenPlayer?.let {
            if (it.isPlaying) {
                // stop the audio
                it.stop()
                // you must call this method after the stop method that release
                // the media resource
                it.release()
                // make it null
                sirenPlayer = null
            }
        }
    }
}
