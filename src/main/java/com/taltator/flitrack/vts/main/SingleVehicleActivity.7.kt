package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.AppUtils
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.network.ApiResult
import com.taltator.flitrack.vts.viewmodel.TimerViewModel
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.flitrack.vts.widgets.map.MapHelper
import com.taltator.mytrack.vts.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Hashtable
import java.util.Locale

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {
    private var tooltipItems: ArrayList<TooltipItem>? = null
    private var vehicleId: String? = null
    private var vehicleType: String? = null
    private lateinit var imageHelper: ImageHelper
    private var marker: Any? = null
    private var liveTrackingItem: LiveTrackingItem? = null
    private var centerLatLng: LatLng? = null

    private var latLngByIndex: Hashtable<Int, LatLng>? = null

    private var autoCenter = true

    private var firstLoad = true
    private var isFirstLoad = true

    private var dateFormat = "dd-MM-yyyy"

    private lateinit var edDes: EditText
    private lateinit var sdfDisplay: SimpleDateFormat
    private lateinit var fadeInAnimation: Animation
    private lateinit var fadeOutAnimation: Animation

    private var progressDialog2: i_2? = null

    private var isLoading = false

    private var is12HourFormat = true

    private var isFilterApplied = false

    private var isCollectDataEnabled = false

    private var defaultTripId = "0"

    private lateinit var filterDialog: AlertDialog
    private lateinit var dialogView: android.view.View
    private lateinit var mapSelectionAdapter: MapTypeAdapter
    private var counter: Int = 0
    private var tooltipItem: TooltipItem? = null

    private var speedUnit = "Km/h"
    private var distanceUnit = ""

    private var dummyLatLngList: ArrayList<LatLng>? = null
    private var currentLatLng: LatLng? = null
    private var currentLatLng2: LatLng? = null
    private var lastLatLng: LatLng? = null
    private var endLatLng: LatLng? = null
    private var endIndex: Int = 0
    private var geofenceName: String? = null
    private lateinit var mTimerViewModel: TimerViewModel

    private var addressText: String = ""
    private var dateTimeText: String = ""
    private lateinit var calAddTrip: Calendar
    private lateinit var temperatureAdapter: TemperatureAdapter

    private var markerScales: Hashtable<Int, Float>? = null
    private var zoomLevel: Int = 0


    private var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null
    private var panelBatteryPercentage: ViewGroup? = null
    private var panelBatteryVoltage: ViewGroup? = null

    private fun initialize() {
        if (intent != null) {
            // The extra must hold a LiveTrackingItem; a missing or different extra throws here, so
            // callers must always put "openTooltipModel".
            liveTrackingItem = intent.getSerializableExtra("openTooltipModel") as LiveTrackingItem
            vehicleId = "${liveTrackingItem?.vehicleId}"
            title = liveTrackingItem?.vehicleNumber
            vehicleType = liveTrackingItem?.vehicleType
            isCollectDataEnabled = getPreferences().isSmooth
            // Both coordinates must be present on the opened item
            val latitude = liveTrackingItem?.lat!!
            val longitude = liveTrackingItem?.lon!!

            if (isCollectDataEnabled) {
                if (firstLoad) {
                    // Lowercasing before a case-insensitive equals changes nothing; the label
                    // shows only when smoothing is on, on first load, and the vehicle type matches
                    // "running".
                    if (liveTrackingItem?.vehicleType?.lowercase(Locale.ENGLISH).equals("running", true)) {
                        findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.VISIBLE
                    }
                }
            }
            toolbarSubTitle = "${liveTrackingItem?.vehicleNumber}"
        }
        // The view model and all collections are created after the intent block, so nothing in
        // that block may touch latLngByIndex, markerScales, tooltipItems or dummyLatLngList.
        mTimerViewModel = ViewModelProvider(this).get(TimerViewModel::class.java)
        imageHelper = ImageHelper(this)
        latLngByIndex = Hashtable()
        markerScales = Hashtable()
        tooltipItems = ArrayList()
        dummyLatLngList = ArrayList()

        MapHelper.setup(this, true)

        setupBottomSheet()
        showSettingDialog()
        setInfoWindowEnabled(true)

        // The dialog is not cancelable, so it closes only through dismiss, which submitTrip calls
        // after a successful save.
        filterDialog = AlertDialog.Builder(this, R.style.AlerDialogTheme).create()
        dialogView = android.view.View.inflate(this, R.layout.lay_dialog, null)
        filterDialog.setView(dialogView)
        filterDialog.setCancelable(false)

        mapSelectionAdapter = MapTypeAdapter()

        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right)
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left)

        // Picking a map type applies it at once through its typeId; the item argument is unused.
        mapSelectionAdapter.setOnItemClickListener {
            item, data -> setMapType(data.typeId)
        }

        // The add-trip icon is shown only when the stored package name matches this value,
        // ignoring case.
        if (getPreferences().packageName.equals("com.taltator.tracknovate.vts", true)) {
            findViewById<AppCompatImageView>(R.id.iv_add_trip).visibility = View.VISIBLE
        }

        temperatureAdapter = TemperatureAdapter(this)
        findViewById<RecyclerView>(R.id.rv_temperature).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_temperature).adapter = temperatureAdapter
        calAddTrip = AppUtils.getTimeZoneCalendar(this)

        findViewById<RelativeLayout>(R.id.add_trip_btn).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layMap).setOnClickListener(this)
        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.layMapType).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.ivLocation).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.ivBoundToLocation).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.ivGeofence).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.layZoomIn).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.layZoomOut).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.iv_add_trip).setOnClickListener(this)
        findViewById<TextView>(R.id.play_back).setOnClickListener(this)
        findViewById<TextView>(R.id.viewPlayBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivStartStop).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.ivBoundToSearchBar).setOnClickListener(this)
        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.lay_tracking).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivClear).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.ivClose).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivClose2).setOnClickListener(this)

        // Runs last so the alert panel starts hidden after every view has been wired.
        hideAlertPanel()
    }

    /**
     * Adds the marker only once; while a marker exists this does nothing, so later moves must
     * update the existing marker.
     */
    private fun addVehicleMarker() {
        if (marker == null) {
            // marker is always null here, so this passes null to removeOverlay.
            removeOverlay(marker)

            // tooltipItem, its position and its ANGLE must be set before this call, or the !!
            // throws.
            val latLng = tooltipItem?.position!!

            val markerIconResId = imageHelper.getVehicleIcon(tooltipItem?.VEHICLETYPE, tooltipItem?.VEHICLESTATUS)

            // Types matched by isSensitiveKeyword keep an upright icon; other types turn to ANGLE,
            // e.g. 90 turns the icon a quarter turn.
            val rotation = if (AppUtils.isSensitiveKeyword(tooltipItem!!.VEHICLETYPE)) 0f else tooltipItem?.ANGLE!!.toFloat()

            // Anchor 0.5, 0.5 centres the icon on the position, so rotation pivots around the
            // vehicle point.
            marker = addMarker(latLng, markerIconResId, 0.5f, 0.5f, rotation)

            zoomToLocation(tooltipItem!!.position)
            // Both centre and current position start at the first fix, so later movement is
            // measured from it.
            centerLatLng = tooltipItem?.position!!
            currentLatLng = tooltipItem?.position!!
        }
    }

    /**
     * vehicleId must hold an integer string; toInt throws on anything else, e.g. "null" when the
     * intent item had no id.
     */
    private fun submitTrip() {
        showLoader(true)
        val description = edDes.text.toString()
        getDependency().addTrip("addTrip", getPreferences().userId, vehicleId!!.toInt(), calAddTrip.timeInMillis, description).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                try {
                    // A null body, such as from an error status, only hides the loader, with no
                    // toast and the dialog left open.
                    val data = response.body()
                    showLoader(false)
                    if (data != null) {
                        if (data.status == "SUCCESS") {
                            edDes.setText("")
                            // After success the trip time resets to now and the text clears, so
                            // the next trip starts fresh.
                            calAddTrip.time = Date(System.currentTimeMillis())
                            showToast(getString(R.string.success))
                            AppUtils.hideKeyboard(this@SingleVehicleActivity, edDes)
                            filterDialog.dismiss()
                        } else {
                            showToast(getString(R.string.try_again))
                        }
                    }
                } catch (e: Exception) {
                    showLoader(false)
                    showToast("error")
                }
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                showLoader(false)
                // Network or parsing failure keeps the dialog and its text so the user can retry.
                showToast(getString(R.string.oops_something_wrong_server_internet))
            }
        })
    }

    private fun dialPhone(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        intent.data = Uri.parse("tel:$phoneNumber")
        getContext().startActivity(intent)
    }

    private fun drawGeofences(geofences: ArrayList<GeofenceDataBean>?) {
        try {

            // A null list throws here and is caught below, so nothing is drawn; an empty list
            // draws nothing.
            for (geofence in geofences!!) {
                val type = geofence.geotype
                val accuracy = geofence.region
                val name = geofence.geoname
                val latLngList = ArrayList<LatLng>()
                for (latLngData in geofence.geopoint) {
                    latLngList.add(LatLng(latLngData.lat, latLngData.lon))
                }
                // Empty colours fall back to defaults chosen by geofence type
                addGeofence(latLngList, accuracy, type, name, (if (geofence.fillColor.equals("", true)) (if (type == 1) "#80f99e9e" else "#80a7aff7") else geofence.fillColor), (if (geofence.strokeColor.equals("", true)) (if (type == 1) "#ff3434" else "#3336a1") else geofence.strokeColor))

            }
        } catch (e: Exception) {
            // One bad geofence stops drawing of all that follow it, since the catch wraps the
            // whole loop.
            e.printStackTrace()
        }
    }
}
