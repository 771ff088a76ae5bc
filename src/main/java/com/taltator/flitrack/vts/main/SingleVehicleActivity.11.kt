package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.taltator.flitrack.vts.extra.AppUtils
import com.taltator.flitrack.vts.extra.SessionHelper
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.slideDatePicker.DatePickerListener
import com.taltator.flitrack.vts.slideDatePicker.SlideDatePicker
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.flitrack.vts.widgets.map.MapHelper
import com.taltator.mytrack.vts.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {
    var vehicleId: String? = null

    var markers = ArrayList<Any>()
    var overlays = ArrayList<Any>()

    var isDrawing: Boolean = false

    var defaultTripId = "0"

    var latLngs: ArrayList<LatLng> = ArrayList<LatLng>()

    var driverNo2 = "NONUMBER"

    var addressText = ""
    var description = ""
    var dateFormat = "dd-MM-yyyy"
    private var is12HourFormat: Boolean = true

    private var isFirstLoad = true

    private var distance = 0.0

    private var disposable: h.a.p.b? = null

    private var centerLatLng: LatLng? = null

    private lateinit var edDes: EditText

    private lateinit var dialogAddTrip: AlertDialog

    private lateinit var calAddTrip: Calendar
    private lateinit var sdfDisplay: SimpleDateFormat
    private lateinit var dateCallback: DatePickerListener

    private val markerCache = HashMap<Int, View?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_vehicle)
        setupToolbar()
        enableHomeButton()

        setupScreen()
        observeTimer()
    }

    private var filterPosition = 0
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_vehicle_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Drawing is turned off before the reset, so onResume won't reload geofences.
        isDrawing = false
        resetState()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_setting -> showLiveTrackingSettings()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        applyMapType()
        // Geofences are reloaded on every resume only while drawing is on.
        if (isDrawing) {
            loadGeofences()
        }
    }

    // Connects the previous point to the new one with a segment
    fun addRouteSegment(item: TooltipItem?) {
        // The first point has no previous point, so it adds no segment and only becomes the start
        // for the next one. After that, each call joins the previous point to this one. item must
        // not be null.
        centerLatLng?.let { overlays.add(MapHelper.createSegment(this, it, item!!.position)) }
        centerLatLng = item!!.position
    }

    /**
     * Removes every entry in markers from the map. Then it draws all buffered points as one
     * polyline and empties the buffer, so the next batch starts fresh and never repeats points.
     */
    fun flushOverlays() {
        markers.forEach { this.removePolyline(it) }
        markers.clear()

        val polyline = MapHelper.createPolyline(this, latLngs)
        overlays.add(polyline)

        latLngs.clear()
    }

    fun showAddTripDialog() {
        val time = helper.timeFormat
        val timeF: String
        if (time == "12") {
            timeF = "hh:mm a"
            is12HourFormat = false
        } else {
            is12HourFormat = true
            timeF = "HH:mm"
        }
        // The pattern joins the date format and the time format, for example "dd-MM-yyyy HH:mm".
        // Locale.ENGLISH keeps the digits and the AM/PM text fixed whatever the device language.
        sdfDisplay = SimpleDateFormat("$dateFormat $timeF", Locale.ENGLISH)
        // The time is shown in the session's time zone, not the device's.
        sdfDisplay.timeZone = TimeZone.getTimeZone(SessionHelper.getInstance(this).timeZone)
        val builder = AlertDialog.Builder(this, R.style.MyDialogStyle)
        val root: View = LayoutInflater.from(this).inflate(R.layout.dailog_add_trip, null)
        builder.setView(root)
        // Back and outside taps won't close the dialog. Only the cancel button dismisses it.
        builder.setCancelable(false)

        val tvDateTime = root.findViewById<TextView>(R.id.tv_date_time)
        edDes = root.findViewById(R.id.ed_description)

        val fromDrawable = ContextCompat.getDrawable(this, R.drawable.from_date)
        fromDrawable!!.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
        tvDateTime.setCompoundDrawablesWithIntrinsicBounds(fromDrawable, null, null, null)

        edDes.setText(description)
        // calAddTrip is lateinit and must be set before this dialog opens, or this line throws.
        tvDateTime.text = sdfDisplay.format(calAddTrip.timeInMillis)
        dateCallback = object : DatePickerListener {
            override fun onDateSelected(date: Date) {
                // The chosen date is written back to calAddTrip, so the picker reopens on it.
                calAddTrip.time = date
                tvDateTime.text = sdfDisplay.format(date)
            }
        }
        tvDateTime.setOnClickListener {
            val calendarDialog = SlideDatePicker.Builder(m0())
            calendarDialog.setDateTimeListener(dateCallback)
            calendarDialog.setInitialDate(calAddTrip.time)
            calendarDialog.setMode(2)
            calendarDialog.setRefreshEnabled(is12HourFormat)
            // The latest date that can be picked is now, in the session time zone.
            calendarDialog.setMaxDate(AppUtils.getTimeZoneCalendar(this).time)
            calendarDialog.setColor(Color.parseColor("#1B9FCF"))
            calendarDialog.build().show()
        }

        builder.setNegativeButton(getString(R.string.cancel), null)
        builder.setPositiveButton(getString(R.string.save), null)
        dialogAddTrip = builder.create()
        // Both buttons were given null listeners and are rewired here, because buttons exist only
        // once the dialog is shown. Clicking save then no longer closes the dialog on its own, so
        // it stays open whether or not the network is available.
        dialogAddTrip.setOnShowListener { dialog: DialogInterface ->
            val positiveButton: Button = dialogAddTrip.getButton(DialogInterface.BUTTON_POSITIVE)
            val negativeButton: Button = dialogAddTrip.getButton(DialogInterface.BUTTON_NEGATIVE)

            positiveButton.setOnClickListener {
                if (isNetworkAvailable) {
                    triggerUpdate()
                } else {
                    clearSession()
                }
            }
            negativeButton.setOnClickListener {
                // The keyboard is hidden first, while the field is still attached.
                AppUtils.hideKeyboard(this, edDes)
                dialogAddTrip.dismiss()
            }
        }
        dialogAddTrip.show()
    }

    /**
     * Lookups are cached by id. A null result is stored but still counts as a miss, so
     * findViewById runs again on the next call for that id.
     */
    fun findCachedView(id: Int): View? {
        var v = markerCache[id]
        if (v == null) {
            v = findViewById(id)
            markerCache[id] = v
        }
        return v
    }

}
