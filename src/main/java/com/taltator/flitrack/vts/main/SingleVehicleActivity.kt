/*
 * Shows one vehicle on a map, keeps its data fresh and animates its movement. On each value from
 * the timer view model, fetchTooltipData asks the server for the vehicle's latest data. The first
 * fix places the marker, and each later fix at a new position is appended to alTooltipData.
 * moveToNextFix and startTickTimer then walk movingMarker through interpolated points between
 * consecutive fixes, one point per tick. They draw a trail that flushOverlays merges into one
 * polyline and bind each fix as it is reached. bindTooltip and fillTooltip fill the bottom-sheet
 * tooltip from the bound item held in tooltipItem, which the click handlers, port rows and marker
 * code also read, while the settings and add-trip dialogs send their choices to the server and
 * resetState tears the live state down when the screen is destroyed.
 */
package com.taltator.flitrack.vts.main

import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.slideDatePicker.DatePickerListener
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.mytrack.vts.R
import app.remote.api.ApiResponse
import app.tracking.core.common.dialog.PermissionDialog
import com.google.maps.android.SphericalUtil
import io.reactivex.Observer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Hashtable
import java.util.Locale
import android.annotation.SuppressLint
import android.util.Log
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltator.mytrack.vts.BuildConfig
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.widgets.map.MapHelper
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import app.remote.api.ApiResult
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import io.reactivex.disposables.Disposable
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.taltator.flitrack.vts.extra.AppPreferences
import com.taltator.flitrack.vts.widgets.TooltipPortView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.view.Gravity
import android.widget.Button
import androidx.appcompat.app.AppCompatDialog
import com.taltator.flitrack.vts.extra.AppHelper.AppUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import java.util.concurrent.TimeUnit
import android.content.Intent
import android.net.Uri
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltator.flitrack.vts.viewmodel.TimerViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date
import com.taltator.flitrack.vts.models.TemperatureItems
import org.osmdroid.views.overlay.Marker
import android.content.DialogInterface
import com.taltator.flitrack.vts.main.playback.PlaybackActivity
import com.taltator.flitrack.vts.reports.AlertReport
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.taltator.flitrack.vts.slideDatePicker.SlideDatePicker
import java.util.TimeZone

//Showing info for a single vehicle on map
@SuppressLint("SetTextI18n")
class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var deviceName: String? = null
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    /**
     * Behavior of the sheet_tootltip layout, created in setupBottomSheet with a peek height of 0.
     * Later calls set the peek height from measured header, location panel or handle heights, so
     * setupBottomSheet must run before bindTooltip, fillTooltip or updateTooltipSheet touch it.
     */
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    private var vehicleStatus: Int = 0
    private var modelId: Int = 0
    private var selectedObject: Any? = null
    private var trackingObject: Any? = null
    /**
     * Read from the "openTooltipModel" intent extra in initialize. It supplies the vehicle id,
     * number and type, and its lat and lon must be present.
     */
    private var liveTrackingItem: LiveTrackingItem? = null
    private var address: String = ""
    private lateinit var edDes: EditText
    private lateinit var etOverSpeed: EditText
    private lateinit var overSpeedMinText: TextView
    private lateinit var chGeofence: AppCompatCheckBox
    private lateinit var panelOverSpeed: ViewGroup
    private lateinit var geofenceLine: View
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private lateinit var panelBatteryVoltage: ViewGroup
    private lateinit var panelBatteryPercentage: ViewGroup
    private lateinit var dSetting: AppCompatDialog
    private var calendar: Calendar? = null
    private var alertDialog: AlertDialog? = null
    private var tooltipItems: ArrayList<TooltipItem>? = null
    private var vehicleId: String? = null
    private var vehicleType: String? = null
    private lateinit var imageHelper: ImageHelper
    /**
     * The vehicle marker as returned by addMarker, either a Google Maps marker or an osmdroid
     * Marker depending on the map provider. addVehicleMarker creates it only while it is null, and
     * resetState removes it and sets it back to null.
     */
    private var marker: Any? = null
    /**
     * Last point addRouteSegment drew from. addVehicleMarker sets it to the first fix and
     * resetState clears it, so the first addRouteSegment after a reset only records its point and
     * draws nothing.
     */
    private var centerLatLng: LatLng? = null
    private var latLngByIndex: Hashtable<Int, LatLng>? = null
    private var autoCenter = true
    /**
     * Starts true and is set false only by resetState. While it is true, fillTooltip resizes the
     * peek height for the driver panel and initialize may show the collecting-data label.
     */
    private var firstLoad = true
    /**
     * Lets bindTooltip expand the tooltip sheet once, for the first item it binds, and never
     * again.
     */
    private var isFirstLoad = true
    /**
     * Date part of the add-trip display pattern. fetchTripData replaces it with the DATEFORMAT
     * field of the last trip record.
     */
    private var dateFormat = "dd-MM-yyyy"
    /**
     * Built in showAddTripDialog from dateFormat plus the time pattern and set to the saved time
     * zone. It formats both the initial trip time and each date picked.
     */
    private lateinit var sdfDisplay: SimpleDateFormat
    private lateinit var fadeInAnimation: Animation
    private lateinit var fadeOutAnimation: Animation
    private var progressDialog2: AppCompatDialog? = null
    private var isLoading = false
    /**
     * Passed to the slide date picker's setIsTwelveHour. showAddTripDialog sets it to false when
     * timeFormat is "12" and to true otherwise.
     */
    private var is12HourFormat = true
    private var isFilterApplied = false
    /**
     * Copied from the isSmooth preference in initialize and exposed through isCollectingData.
     */
    private var isCollectDataEnabled = false
    /**
     * Driver image id taken from the last driver entry bindTooltip read. "0" makes fillTooltip
     * show the bundled delivery_man drawable instead of loading an image from the server.
     */
    private var defaultTripId = "0"
    /**
     * Built once in initialize around dialogView and not cancelable. showLiveTrackingSettings
     * shows it, and the btnApplySetting and btnCancelSetting branches of onClick dismiss it.
     */
    private lateinit var filterDialog: AlertDialog
    /**
     * The inflated lay_dialog set on filterDialog. The settings checkboxes are looked up inside
     * it, both when the dialog opens and when the settings are applied, so both lookups must go
     * through this same view.
     */
    private lateinit var dialogView: android.view.View
    /**
     * Created in initialize, filled by loadMapTypes, and read by showMapTypeFilter and the
     * btnApplyMapType branch.
     */
    private lateinit var mapSelectionAdapter: MapTypeAdapter
    private var counter: Int = 0
    /**
     * The item last bound. getPortValue, addVehicleMarker, the tick timer and several click
     * branches dereference it with !!, so a fetch or bindTooltip must have set it first.
     */
    private var tooltipItem: TooltipItem? = null
    private var speedUnit = "Km/h"
    private var distanceUnit = ""
    private var dummyLatLngList: ArrayList<LatLng>? = null
    /**
     * Point the marker was last moved to. addVehicleMarker sets it and each tick updates it, and
     * the bottom sheet callbacks and centerOnVehicle move the camera to it.
     */
    private var currentLatLng: LatLng? = null
    private var currentLatLng2: LatLng? = null
    /**
     * Holds the previous value of currentLatLng, copied at the start of each tick before
     * currentLatLng moves on.
     */
    private var lastLatLng: LatLng? = null
    /**
     * Position of the newest fix received. A marker tap in onMapInitialized opens the tooltip only
     * once this is set.
     */
    private var endLatLng: LatLng? = null
    private var endIndex: Int = 0
    private var geofenceName: String? = null
    /**
     * Source of the periodic refresh in observeTimer. initialize creates it, so initialize has to
     * run before observeTimer.
     */
    private lateinit var mTimerViewModel: TimerViewModel
    /**
     * Shared by two writers: bindTooltip stores a map search link here, and fillTooltip's address
     * lookup later overwrites it with address text. btn_google_map opens whatever value it holds
     * at that moment.
     */
    private var addressText: String = ""
    /**
     * DATETIME from the last trip record, as epoch milliseconds in text form, or "" or "--" when
     * there is none.
     */
    private var dateTimeText: String = ""
    /**
     * Time of the trip being added, from getTimeZoneCalendar. fetchTripData seeds it, the date
     * picker changes it, and submitTrip sends its milliseconds and resets it to now on success.
     */
    private lateinit var calAddTrip: Calendar
    private lateinit var temperatureAdapter: TemperatureAdapter
    private var markerScales: Hashtable<Int, Float>? = null
    private var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null
    /**
     * First fix received. When the traffic button turns following off, the camera zooms back to
     * this point.
     */
    private var startLatLng: LatLng? = null
    private var isRouteLoaded = false
    private var pendingMarker: Any? = null
    /**
     * Points waiting for the next flushOverlays. Each tick appends the start and the end of its
     * step, so consecutive steps share a point that is recorded twice, e.g. A,B then B,C.
     */
    var latLngs: ArrayList<LatLng> = ArrayList()
        private set
    /** The route steps drawn since the last flush; flushOverlays redraws them as one line. */
    private var pendingOverlays = arrayListOf<Any>()
    private var routeMarkers = arrayListOf<Any>()
    /**
     * Fixes in the order they arrived, with index 0 being the first fetch. prevIndex and nextIndex
     * point at the pair the marker is moving between.
     */
    private lateinit var alTooltipData: ArrayList<TooltipItem>
    /**
     * Interpolated points of the segment being animated. Each tick draws the point at countSmooth,
     * and the segment ends when countSmooth reaches the list size.
     */
    private lateinit var alDummyLatLng: ArrayList<LatLng>
    /**
     * observeTimer fetches only while this is true.
     */
    private var firstUpdate = true
    private var zoomLevel2 = 0
    private var selectedPosition = 0
    /**
     * Copy of vehicleId taken in initialize. It is used for server calls and activity extras and
     * is converted with toInt where an Int id is needed, so it must hold digits there.
     */
    private var vehicleId2: String? = null
    private var selectedText: String? = null
    private var bottomSheetLayout: ViewGroup? = null
    private var messageDialog: AlertDialog? = null
    /**
     * INFORMATION from the last trip record, used to prefill the add-trip description box.
     */
    private var description: String = ""
    /**
     * Handle of the running tick timer, replaced in onSubscribe each time startTickTimer runs.
     * disposeSubscription cancels it.
     */
    private var disposable: Disposable? = null
    /**
     * "NONUMBER" marks a missing number. panelDriver and panelDriverDetail test for it, and
     * fillTooltip also hides an empty value.
     */
    private var driverNo: String = "NONUMBER"
    private var driverNo2: String = "NONUMBER"
    private var filterPosition = 0
    /**
     * Polylines kept on the map: merged batches from flushOverlays and single segments from
     * addRouteSegment.
     */
    private var overlays = ArrayList<Any>()
    /**
     * Google Maps directions link to the bound item's coordinates, built in bindTooltip and opened
     * by btn_google_map_route.
     */
    private var directionsUrl: String = ""
    /**
     * Index in alTooltipData of the fix the current segment starts from.
     */
    private var prevIndex = 0
    private var isMapReady = false
    /**
     * Milliseconds between ticks, computed as 10000 divided by the segment's point count, so a
     * segment takes about ten seconds. For example, 40 points give 250 ms and 30 points give 333
     * ms by integer division.
     */
    private var tickDelay = 0
    /**
     * Name of the last driver entry in the bound item, or "NODATA" when it has no entries.
     */
    private var driverName: String? = null
    private lateinit var htPrevAngle: Hashtable<Int, Float>
    private lateinit var htLastLatLng: Hashtable<Int, LatLng>
    /**
     * onResume reloads geofences only while this is true. onDestroy sets it to false.
     */
    var isDrawing: Boolean = false
    private var distance = 0.0
    /**
     * Created in showAddTripDialog. submitTrip dismisses it on success, so submitTrip relies on
     * showAddTripDialog having run first.
     */
    private lateinit var dialogAddTrip: AlertDialog
    /**
     * Picker callback from showAddTripDialog. It writes the chosen date into calAddTrip and the
     * dialog's date text.
     */
    private lateinit var dateCallback: DatePickerListener
    /**
     * Views found by findCachedViewById, keyed by view id.
     */
    private val viewCache = HashMap<Int, View?>()
    private var currentSpeed = 0.0
    private var destinationLatLng: LatLng? = null
    private var selectedAddress: String? = null
    /**
     * Ticks counted from 0 up to 20. On every 20th tick the camera may follow the marker, and the
     * count starts again at 0.
     */
    private var markerIndex: Int = 0
    private var lastDateTime=""
    private var selectedDate: String? = null
    private var selectedTime: String? = null
    private var vehicleid: String? = null
    private var formatDate = "dd-MM-yyyy"
    private lateinit var dateTimeListner: DatePickerListener
    private var maxSpeed: Double = 0.0
    private var vehicle_id: String? = null
    private var timerViewModel: TimerViewModel? = null
    private var pageIndex = 0
    private var progressDialog: AppCompatDialog? = null
    private var chVehicleName: AppCompatCheckBox? = null
    private var currentMarkerIcon = 0
    private var tripDescription: String? = null
    private var showSelectedTime: Boolean = false
    private var defaultDateTime: String? = null
    private var isGeofenceChecked: Boolean = false
    private var heading = 0.0
    private var markerLatLng: LatLng? = null
    private var fromLatLng: LatLng? = null
    private var toLatLng: LatLng? = null
    private var startDateText = ""
    private var endDateText = ""
    private var vehicleMarker: Any? = null
    private var startMarker: Any? = null
    private var routePoints: ArrayList<LatLng> = ArrayList()
    private var polylines: ArrayList<Any> = ArrayList()
    private var bearings: Hashtable<Int, Float>? = null
    private var positions: Hashtable<Int, LatLng>? = null
    private var tripDialog: AlertDialog? = null
    private var tooltipView: View? = null
    private var tooltipLayout: ViewGroup? = null
    private var replayLayout: ViewGroup? = null
    private var edTripName: EditText? = null
    private var tvTripDate: TextView? = null
    private var mapTypeAdapter: MapTypeAdapter? = null
    private var dateFormatter: SimpleDateFormat? = null
    private var datePickerListener: DatePickerListener? = null
    private var isTooltipOpen: Boolean = false
    private var isDialogOpen: Boolean = false
    private var isAnimating: Boolean = false
    private var isFirstTooltip = true
    private var isFirstDate = true
    private var isFirstResume = true

    // The live animation: the fix the marker moves toward, the step it is at and the moving marker
    private var nextIndex = 0
    /**
     * Index in alDummyLatLng of the next point to draw. When it equals the list size, the segment
     * is finished.
     */
    private var countSmooth = 0
    /**
     * True while no segment is animating. A fetched fix at a new position starts moveToNextFix
     * only then; otherwise it waits in alTooltipData until the running chain of segments reaches
     * it.
     */
    private var isStop = true
    private var movingMarker: Any? = null
    /**
     * Where the moving marker stands. Each tick draws a step from here to the new point, computes
     * the heading from that step, and then moves this forward.
     */
    private var currentPosition: LatLng? = null
    private var previousposition2: LatLng? = null
    /**
     * Heading in degrees from SphericalUtil.computeHeading. It keeps its previous value on ticks
     * where the marker does not move.
     */
    private var markerRotation = 0.0
    /**
     * When set, the next tick removes it as a polyline and flushes the buffered steps before
     * drawing.
     */
    private var selectedValue: Any? = null
    /** The time format ("12" or "24") the vehicle's user details came with. */
    private var timeFormat = ""


    /**
     * Runs from the enable prompt in checkLocationPermission. rxpermissions2's requestEach emits
     * one Permission per requested permission, carrying the granted and rationale flags used
     * below.
     */
    private fun requestLocationPermission() {
        // Requests ACCESS_FINE_LOCATION and reacts in onNext() to the single result it emits.
        RxPermissions(this).requestEach(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(
            object : Observer<Permission> {
                override fun onComplete() {}

                override fun onSubscribe(d: Disposable) {}

                override fun onNext(permission: Permission) {

                    // Location is enabled only when permission.granted is set; when neither that nor
                    // permission.shouldShowRequestPermissionRationale is set, the user is sent
                    // toward the app settings instead, and otherwise nothing happens.
                    if (permission.granted) {
                        // Enables the location layer using the current isMyLocationEnabled value.
                        setMyLocationEnabled(isMyLocationEnabled)
                    } else if (!permission.shouldShowRequestPermissionRationale) {

                        // Reached after a permanent denial, when Android no longer shows the
                        // system request, so the only remaining path is the app settings screen.
                        PermissionDialog.showRationale(
                            this@SingleVehicleActivity,
                            getString(R.string.gps_location_permission),
                            getString(R.string.you_must_enable_current_location_permission),
                            getString(R.string.go_to_settings),
                            getString(R.string.cancel),
                            false,
                            object : PermissionDialog.Listener {
                                override fun onSettings() {
                                    openAppSettings()
                                }

                                // Cancelling leaves location disabled and does nothing else.
                                override fun onCancel() {
                                }
                            }
                        )
                    }
                }

                override fun onError(e: Throwable) {}
            }
        )
    }

    /**
     * Enables location at once if fine location is already granted. Otherwise it first shows a
     * cancelable prompt, and only confirming that prompt asks the system.
     */
    private fun checkLocationPermission() {
        if (!AppHelper.hasPermissions(
                this,
                arrayOf<String?>(Manifest.permission.ACCESS_FINE_LOCATION)
            )
        ) {
            // Show dialog asking user to enable permission

            PermissionDialog.showEnablePrompt(
                activity = this,
                title = getString(R.string.gps_location_permission),
                message = getString(R.string.you_must_enable_current_location_permission),
                enable = getString(R.string.enable),
                cancelable = true,
                listener = object : PermissionDialog.ActionListener {
                    override fun onConfirm() {
                        requestLocationPermission()
                    }
                }
            )
        } else {
            setMyLocationEnabled(isMyLocationEnabled)
        }
    }

    private fun calculateDistance(from: LatLng, to: LatLng): Double {
        // The value from SphericalUtil.computeDistanceBetween is taken as meters; each unit branch divides by meters per unit,
        // e.g. 3218.68 m is 2.0 for "miles" and 3.21868 for "km".
        var distance = SphericalUtil.computeDistanceBetween(from, to) // meters
        // Any unit other than km or miles, including the empty default of distanceUnit, takes the
        // nautical branch; for example, 1852 m gives about 1.0.
        when {
            distanceUnit.equals("km", ignoreCase = true) ->
                distance /= 1000.0

            distanceUnit.equals("miles", ignoreCase = true) ->
                distance /= 1609.34

            else -> {
                // nautical miles
                return distance * 0.000539957
            }
        }
        // The km and miles results pass through Float, which keeps about seven significant digits.
        // The nautical branch returns before this line, unrounded.
        return distance.toFloat().toDouble()
    }

    /**
     * Loads every geofence for the user, draws it and caches it as JSON so that loadGeofences can
     * reuse it. Without a network connection it calls clearSession instead.
     */
    private fun fetchGeofenceData() {
        if (isNetworkAvailable) {
            val geofenceRequest = apiService.getGeofences("getGeofenceData", helper.userId,"Open",helper.liveTrackingScreenId,"Overview", 0,helper.subAction)
            // The request runs on Schedulers.io() and results arrive on the main thread,
            // so the map calls in onNext() can touch views.
            geofenceRequest.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ApiResponse<ArrayList<GeofenceDataBean>>> {
                    override fun onComplete()
                    {

                    }

                    override fun onSubscribe(d: Disposable)
                    {
                    }

                    override fun onNext(response: ApiResponse<ArrayList<GeofenceDataBean>>)
                    {
                        // The osmdroid and the generic geofence overlays are both cleared first,
                        // so redrawing does not stack copies.
                        clearOsmGeofences()
                        clearGeofences()
                        drawGeofences(response.data)
                        // The drawn geofences then follow the saved show-geofence setting.
                        setGeofencesVisible(helper.isGeofence)
                        // The response list is stored serialized by Gson().toJson in helper.geofenceData
                        // after drawing.
                        helper.geofenceData = Gson().toJson(response.data)

                    }


                    // On failure the map and the cache stay as they were.
                    override fun onError(e: Throwable)
                    {
                    }
                })
        } else  clearSession()

    }

    /**
     * Maps a port name from the saved port list to the matching field of tooltipItem, lowercased
     * with Locale.ENGLISH so "IGNITION" and "Ignition" match alike. Unknown names give "na", and
     * "seatbelt" reads seatport.
     */
    private fun getPortValue(name: String): String {
        return when (name.lowercase(Locale.ENGLISH)) {

            "ignition" -> tooltipItem!!.ignitionport
            "ac" -> tooltipItem!!.acport
            "gps" -> tooltipItem!!.gpsport
            "door" -> tooltipItem!!.doorport
            "fuel" -> tooltipItem!!.fuelport
            "power" -> tooltipItem!!.powerport
            "seatbelt" -> tooltipItem!!.seatport
            else -> "na"
        }
    }

    /**
     * Called once from initialize. It attaches the sheet callbacks and starts with a peek height
     * of 0, and any failure is only logged.
     */
    private fun setupBottomSheet() {
        try {
            bottomSheetTooltip =
                BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.sheet_tootltip))
            bottomSheetTooltip.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }

                @SuppressLint("SwitchIntDef")
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_DRAGGING -> {
                            // For application ids that pass this check, a drag started while the
                            // filter layout is visible is undone by snapping the sheet back to
                            // expanded.
                            if (BuildConfig.APPLICATION_ID.contains("sigvts")) {
                                val layFilter = findViewById<RelativeLayout>(R.id.layFilter)
                                if (layFilter.visibility == View.VISIBLE) {
                                    bottomSheetTooltip.setState(BottomSheetBehavior.STATE_EXPANDED)
                                }
                            }
                        }
    
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            // For one package, the location text wraps over several lines while
                            // expanded and returns to a single selected line on collapse.
                            if (packageName == "com.taltator.tracknsync.vts") {
                                val ttLocation = findViewById<TextView>(R.id.ttLocation)
                                ttLocation.setSingleLine(false)
                                ttLocation.isSelected = false
                            }
                            bottomSheetTooltip.setState(BottomSheetBehavior.STATE_EXPANDED)
                            // Pads the map's bottom by the sheet height minus the handle height,
                            // e.g. 600 px minus 40 px gives 560 px. With no currentLatLng the
                            // callback returns before padding.
                            currentLatLng?.also {
                                setMapBottomMargin(
                                    0,
                                    0,
                                    0,
                                    findViewById<ConstraintLayout>(R.id.sheet_tootltip).getHeight() - findViewById<View>(R.id.tooltipHandler).getHeight()
                                )
                                // While following, the camera is left to the tick timer. Because
                                // also is inline, this return exits onStateChanged itself.
                                if (isTracking) return
                                animateCamera(it)
                            } ?: return
                        }
    
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                            if (BuildConfig.APPLICATION_ID.equals("com.taltator.tracknsync.vts", true)) {
                                val ttLocation = findViewById<TextView>(R.id.ttLocation)
                                ttLocation.setSingleLine(true)
                                ttLocation.isSelected = true
                                // Peek height follows the header once its layout has settled
                                bottomSheet.postDelayed(object : Runnable {
                                    override fun run() {
                                        bottomSheetTooltip.setPeekHeight(findViewById<ConstraintLayout>(R.id.constraintLayout).height + findViewById<View>(R.id.tooltipHandler).height)
                                    }
                                }, 250)
                            }
                            Log.e("TAG", "onStateChanged: eeragps")
    
                            currentLatLng?.also {
                                // When collapsed, the padding is only the header height.
                                setMapBottomMargin(
                                    0, 0, 0,
                                    findViewById<ConstraintLayout>(R.id.constraintLayout).height
                                )
                                if (isTracking) return
                                animateCamera(it)
                            } ?: return
                        }
                    }
                }
            })
    
            // A peek height of 0 keeps the collapsed sheet out of view until a tooltip is bound
            // and a real peek height is measured.
            bottomSheetTooltip.setPeekHeight(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Show MAP TYPE FILTER
    private fun showMapTypeFilter() {
        // Opened from btnMapType. Its apply and cancel buttons are routed back to onClick.
        MapHelper.updateMapControls(this, hasZoom = true)
        findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvMapType).adapter = mapSelectionAdapter
        findViewById<AppCompatButton>(R.id.btnApplyMapType).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnCancelMapType).setOnClickListener(this)

        val listItems = mapSelectionAdapter.getItems()
        val tvNoData = findViewById<AppCompatTextView>(R.id.tvNoData)
        tvNoData.visibility = View.GONE
        if (listItems.size > 0) {
            for (i in listItems.indices) {

                // Preselects the first row whose typeId equals the saved map type. If no row
                // matches, the adapter keeps whatever selection it had.
                if (listItems[i].typeId == helper.mapTypePosition) {
                    mapSelectionAdapter.setSelectedPosition(i)
                    break
                }
            }
        } else {
            // An empty type list shows the no-data text instead of rows.
            tvNoData.visibility = View.VISIBLE
        }
        mapSelectionAdapter.notifyDataSetChanged()
    }

    /**
     * Switches lay_dialog to its settings section and loads the saved geofence and battery flags
     * into its checkboxes. Nothing is saved until btnApplySetting is pressed.
     */
    private fun showLiveTrackingSettings() {
        dialogView.findViewById<View>(R.id.layLiveTrackingFilter).visibility = View.GONE
        dialogView.findViewById<View>(R.id.layLiveTrackingSettingFilter).visibility = View.VISIBLE

        val checkGeofence =
            dialogView.findViewById<AppCompatCheckBox>(R.id.chkGeofenceValue)
        checkGeofence.isChecked = helper.isGeofence
        dialogView.findViewById<ConstraintLayout>(R.id.layBatterPercentage).visibility =
            View.VISIBLE
        dialogView.findViewById<ConstraintLayout>(R.id.layBatterVoltage).visibility =
            View.VISIBLE
        val checkBatteryPercentage =
            dialogView.findViewById<AppCompatCheckBox>(R.id.chkBatterPercentageValue)
        checkBatteryPercentage.isChecked =
            helper.isBatteryPercentage
        val checkBatteryVoltage =
            dialogView.findViewById<AppCompatCheckBox>(R.id.chkBatterVoltageValue)
        checkBatteryVoltage.isChecked = helper.isBatteryVoltage
        // Tapping anywhere on a row toggles that row's checkbox.
        dialogView.findViewById<View>(R.id.laySwitchGeofence)
            .setOnClickListener { checkGeofence.isChecked = !checkGeofence.isChecked }

        dialogView.findViewById<View>(R.id.laySwitchBatteryPercentage)
            .setOnClickListener { checkBatteryPercentage.isChecked = !checkBatteryPercentage.isChecked }

        dialogView.findViewById<View>(R.id.laySwitchBatteryVoltage)
            .setOnClickListener { checkBatteryVoltage.isChecked = !checkBatteryVoltage.isChecked }

        dialogView.findViewById<AppCompatButton>(R.id.btnApplySetting).setOnClickListener(this)
        dialogView.findViewById<AppCompatButton>(R.id.btnCancelSetting).setOnClickListener(this)
        filterDialog.show()
    }

    private fun loadGeofences() {
        try {
            // "[]" means nothing is cached, so the server is asked. Otherwise the cached JSON is
            // parsed with a TypeToken, because Gson needs the full generic list type to build
            // GeofenceDataBean items.
            if (helper.geofenceData.equals("[]", true)) {
                fetchGeofenceData()
            } else {
                val type = object : TypeToken<ArrayList<GeofenceDataBean>>() {}.type
                val list = Gson().fromJson<ArrayList<GeofenceDataBean>>(
                    helper.geofenceData, type
                )
                drawGeofences(list)
                setGeofencesVisible(helper.isGeofence)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Parses helper.mapProvider into map types, settles which type is saved, and applies it. It
     * runs from onMapInitialized, after initialize has created the adapter.
     */
    private fun loadMapTypes() {
        val mapDetails = Gson().fromJson(
            helper.mapProvider,
            MapTypeBean::class.java
        )
        if (mapDetails != null && mapDetails.types.size > 0) {
            val listItems = ArrayList<MapTypeBean.TypesEntity>()
            val selectType = helper.mapTypePosition
            var typePosition = 0
            // A saved type of 0 means none was chosen: the first type's id becomes the saved one,
            // and row 0 is selected.
            if (selectType == 0) {
                helper.mapTypePosition = mapDetails.types[0].typeId
                listItems.addAll(mapDetails.types)
            } else {
                // Otherwise the matching row is selected; for example, ids 3, 5, 7 with 5 saved
                // select row 1. With no match, row 0 is highlighted while the saved id stays
                // unchanged.
                for (i in mapDetails.types.indices) {
                    if (mapDetails.types[i].typeId == helper.mapTypePosition)
                    {
                        helper.mapTypePosition = mapDetails.types.get(i).typeId
                        typePosition = i
                    }
                    listItems.add(mapDetails.types[i])
                }
            }
            // applyMapType runs with the saved id settled above, before the adapter receives its
            // rows.
            applyMapType()
            mapSelectionAdapter.setSelectedPosition(typePosition)
            mapSelectionAdapter.setItems(listItems)
        }
    }

    /**
     * Replaces the icon of the object held in marker for the given status and vehicle type. Google
     * markers take a resource descriptor, and osmdroid markers a BitmapDrawable decoded from the
     * same resource. A null marker or any other provider is left alone.
     */
    private fun updateMarkerIcon(location: String?, vehicleType: String?) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                if (marker != null) {
                    val googleMarker = marker as com.google.android.gms.maps.model.Marker
                    val resId = imageHelper.getMarkerIcon(vehicleType, location)
                    googleMarker.setIcon(
                        com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId)
                    )
                }
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                if (marker != null) {
                    val osmMarker = marker as org.osmdroid.views.overlay.Marker

                    val resId = imageHelper.getMarkerIcon(vehicleType, location)
                    osmMarker.setIcon(
                        BitmapDrawable(resources, BitmapFactory.decodeResource(resources, resId))
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Called at the end of initialize. A failure to find the panel is only logged.
     */
    private fun hideAlertPanel(){
        try{
            // The alert panel stays visible only when the list contains "1212"
            if(!AppConstants.enabledModuleIds.contains("1212")) {
                findViewById<RelativeLayout>(R.id.panel_alert).visibility = View.GONE
            }
        }catch (ex:Exception)
        {ex.printStackTrace()}
    }

    /**
     * Decides whether ttSetting is enabled: off by default, on when ISIMMOBILIZE or ISSECURITY
     * equals "TRUE" in any case, and off again for an INACTIVE vehicle when
     * helper.isMobilFoxPackage is set. fillTooltip reads this enabled flag, so bindTooltip calls
     * this first.
     */
    private fun updateTooltipSettings(item: TooltipItem) {
        try {
            findViewById<ImageView>(R.id.ttSetting).isEnabled = false

            val isImmobilize = item.ISIMMOBILIZE
            val isSecurity = item.ISSECURITY

            // or evaluates both comparisons, and either one being true enables the control.
            if (isImmobilize.equals("TRUE", ignoreCase = true) or isSecurity.equals("TRUE", ignoreCase = true)) {
                findViewById<ImageView>(R.id.ttSetting).isEnabled = true
            }

            if (helper.isMobilFoxPackage && item.VEHICLESTATUS.equals("INACTIVE", ignoreCase = true)) {
                findViewById<ImageView>(R.id.ttSetting).isEnabled = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the battery display choice on the server. Only on "SUCCESS" is it stored through
     * helper and applied to both the vehicle and the personal tooltip layouts.
     */
    private fun setTooltip(showPercentage: Boolean, showVoltage: Boolean) {
        toggleLoader(true)
        apiService.updateBatteryTooltip("setTooltip", helper.getUserId(),showPercentage,showVoltage)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe( object: Observer<ApiResult> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(apiResult: ApiResult) {
                    toggleLoader(false)
                    // ignoreCase is false, so only an exact "SUCCESS" counts.
                    if ( apiResult.result.equals("SUCCESS",false)) {
                        helper.setBatteryPercentage(showPercentage)
                        helper.setBatteryVoltage(showVoltage)
                        findViewById<TextView>(R.id.tv_percentage).visibility=
                            if(showPercentage) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_voltage).visibility=
                            if(showVoltage) View.VISIBLE else View.GONE
                        //for personal
                        findViewById<TextView>(R.id.tv_percentage_personal).visibility=
                            if(showPercentage) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_voltage_personal).visibility=
                            if(showVoltage) View.VISIBLE else View.GONE

                        // true when every battery indicator is hidden
                        setBatteryPanelHidden(
                            findViewById<TextView>(R.id.tv_percentage).visibility==View.GONE&&
                                    findViewById<TextView>(R.id.tv_voltage).visibility==View.GONE&&
                                    findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility==View.GONE)
                    } else {
                        showToast(getString(R.string.oops_something_wrong_server))
                    }
                }

                override fun onComplete() {}

                override fun onError(e: Throwable) {
                    toggleLoader(false)
                    showToast(getString(R.string.oops_something_wrong_server))
                }
            })
    }

    /**
     * Sends the new geofence flag together with the unchanged showMarkerLabel, because the call
     * sets both. On success the flag is saved and the geofence visibility is updated.
     */
    private fun setGeofenceTooltip(showGeofences: Boolean) {
        toggleLoader(true)
        apiService.updateMapDisplaySettings("setGeofenceTooltip", helper.getUserId(),showGeofences,helper.showMarkerLabel)
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe( object: Observer<ApiResult> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(apiResult: ApiResult) {
                    toggleLoader(false)
                    if ( apiResult.result.equals("SUCCESS",false)) {
                        helper.setGeofence(showGeofences)
                        setGeofencesVisible(dialogView.findViewById<AppCompatCheckBox>(R.id.chkGeofenceValue).isChecked)
                    }else{
                        showServerError()
                    }
                }

                override fun onComplete() {}

                // An error only hides the loader and shows no message.
                override fun onError(e: Throwable) {
                    toggleLoader(false)
                }
            })
    }

    /**
     * Fills the bottom tooltip panel with the details of the given vehicle.
     */
    private fun fillTooltip(markerData: TooltipItem) {

        // The first try block covers every field and panel. A failure anywhere in it skips the
        // rest of that block but not the port rows below.
        try {
            // With GET_GOOGLE_ADDRESS, the address is looked up in GlobalScope, which is not tied
            // to this activity's lifecycle. Otherwise the server's LOCATION text is shown
            // directly.
            if (BuildConfig.GET_GOOGLE_ADDRESS) {
                GlobalScope.launch {
                    val addr = AppHelper.AddressHelper.getAddress(
                        this@SingleVehicleActivity,
                        markerData.getLATITUDE().toDouble(),
                        markerData.getLONGITUDE().toDouble(),
                        helper.userName
                    )
                    if (addr != null) {
                        // ",," and ",null" are removed, so for example "A,,B,null" becomes "AB".
                        addressText = addr.replace(",,", "")
                            .replace(",null","")
                    }
                    else{
                        addressText = ""
                    }

                    // Views may only be touched on the main thread
                    withContext(Dispatchers.Main) {
                        findViewById<TextView>(R.id.address).text =  addressText
                        // Visibility follows the item's LOCATION, not the looked-up text, so "--"
                        // hides the panel in both branches.
                        findViewById<ConstraintLayout>(R.id.panelLocation).visibility= if(markerData.getLOCATION().equals("--",true)) View.GONE else View.VISIBLE
                    }
                }
            }
            else{
                findViewById<TextView>(R.id.address).text =  markerData.getLOCATION()
                findViewById<ConstraintLayout>(R.id.panelLocation).visibility= if(markerData.getLOCATION().equals("--",true)) View.GONE else View.VISIBLE
            }
            findViewById<TextView>(R.id.ttPOI).visibility=View.GONE
            // The POI line shows only when nearestPOI is not null, not blank, not "na" in any case
            // and not "--".
            if(markerData.nearestPOI!=null &&
                markerData.nearestPOI!!.isNotBlank() &&
                !markerData.nearestPOI!!.equals("na", true) &&
                markerData.nearestPOI!="--") {
                findViewById<TextView>(R.id.ttPOI).visibility=View.VISIBLE
                findViewById<TextView>(R.id.ttPOI).text =
                    getString(R.string.poi) + ": " + markerData.nearestPOI
            }

            // Peek height of the tooltip follows the measured height of the location panel
            findViewById<ConstraintLayout>(R.id.panelLocation).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    bottomSheetTooltip.peekHeight = findViewById<ConstraintLayout>(R.id.panelLocation).height + findViewById<View>(R.id.tooltipHandler).height
                    // The listener removes itself, so the height is applied once, on the first
                    // layout pass after this call. Each fillTooltip call adds a fresh listener.
                    findViewById<ConstraintLayout>(R.id.panelLocation).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })


            // The vehicle id is converted to text before being looked up in the parking id list.
            if(helper.getParkingObjectIds().contains(markerData.getVEHICLE_ID().toString()))
            {
                findViewById<TextView>(R.id.tv_parked).visibility=View.VISIBLE
            }
            else{
                findViewById<TextView>(R.id.tv_parked).visibility=View.GONE
            }
            // The types "Personal Tracker", "Male" and "Female", in any case, get the compact
            // personal layout, which hides the vehicle tooltip and its scroll view.
            if(markerData.getVEHICLETYPE().equals("Personal Tracker",true) || markerData.getVEHICLETYPE().equals("Male",true) || markerData.getVEHICLETYPE().equals("Female",true))
            {
                findViewById<LinearLayout>(R.id.view_personal_tooltip).visibility= View.VISIBLE
                findViewById<LinearLayout>(R.id.view_vts_tooltip).visibility= View.GONE
                findViewById<NestedScrollView>(R.id.nsv_tooltip).visibility= View.GONE
                findViewById<TextView>(R.id.tv_battery_percent_personal).text=markerData.getBATTERYPERCENT()+"%"
                // A battery value of "NA" hides the percentage text.
                findViewById<TextView>(R.id.tv_battery_percent_personal).visibility=if(markerData.getBATTERYPERCENT().equals("NA",true)) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_device_type_personal).text=markerData.getDEVICEMODEL()

            }
            else{
                findViewById<LinearLayout>(R.id.view_personal_tooltip).visibility= View.GONE
                findViewById<LinearLayout>(R.id.view_vts_tooltip).visibility= View.VISIBLE
            }

            // ttSetting's enabled flag comes from updateTooltipSettings. The bottom bar's
            // weightSum gains 1 for the extra settings cell: 4 instead of 3, or 5 instead of 4 for
            // one package.
            if(findViewById<ImageView>(R.id.ttSetting).isEnabled){
                findViewById<ImageView>(R.id.ttSetting).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_immobilize).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.linear_ttSetting).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_bottom_tooltip).weightSum =  if(packageName == "com.taltator.rychletracking.vts"){5f}else{4f}
            }
            else{
                findViewById<ImageView>(R.id.ttSetting).visibility = View.GONE
                findViewById<TextView>(R.id.text_immobilize).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.linear_ttSetting).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_bottom_tooltip).weightSum =  if(packageName == "com.taltator.rychletracking.vts"){4f}else{3f}
            }
            findViewById<TextView>(R.id.ttOdometer).text=markerData.getODOMETER()
            findViewById<TextView>(R.id.ttSpeed).text=markerData.getSPEED()+" "+markerData.getSPEEDUNIT()
            findViewById<TextView>(R.id.tvLastDuration).text=markerData.getLASTRUNNINGDURATION()
            findViewById<TextView>(R.id.tvTotalDuration).text=markerData.getTRAVELDURATION()
            findViewById<TextView>(R.id.tvLastDistance).text=markerData.getLASTRUNNINGDISTANCE()
            findViewById<TextView>(R.id.tvTotalDistance).text=markerData.getTRAVELDISTANCE()
            findViewById<TextView>(R.id.tvLastParking).text=markerData.getLASTPARKDURATION()
            findViewById<TextView>(R.id.tvTotalParking).text=markerData.getSTOPDURATION()
            findViewById<TextView>(R.id.ttFuel).text=markerData.getFUEL()
            findViewById<TextView>(R.id.tv_vehicle_no).text=markerData.getVEHICLE_NUMBER()
            try
            {
                // The date is shown in helper.dateFormat, and the time is converted from the
                // "dd-MM-yyyy hh:mm:ss" received value into helper.timeFormat. A value in any
                // other shape only raises a toast.
                findViewById<TextView>(R.id.tv_date).text= AppHelper.formatStringDate(helper.dateFormat,markerData.getDATA_RECEIVED_TIME())
                findViewById<TextView>(R.id.tv_time).text= AppHelper.convertDateFormat("dd-MM-yyyy hh:mm:ss",markerData.getDATA_RECEIVED_TIME(),helper.timeFormat)
            }
            catch (e:Exception){
                Toast.makeText(
                    this,
                    "Improper date format",
                    Toast.LENGTH_SHORT
                ).show()
            }
            findViewById<TextView>(R.id.tv_avg_value).text= markerData.getAVG_SPEED()+" "+markerData.getSPEEDUNIT()
            findViewById<TextView>(R.id.tv_max_value).text= markerData.getMAX_SPEED()+" "+markerData.getSPEEDUNIT()
            findViewById<TextView>(R.id.badge).text= markerData.getALERT()


            // Fuel is hidden for package names containing either of two substrings.
            if(packageName.contains("balin") ||packageName.contains("routeinfotechtrackingsolution") )
            {
                findViewById<TextView>(R.id.ttFuel).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.panelFuel).visibility=View.GONE
            }

            // "--" means there is no licence expiry, so the panel is hidden.
            if(markerData.getVEHICLE_LICENCE_EXPIRE()!="--")
            {
                findViewById<LinearLayout>(R.id.panel_license_date).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tv_vehicle_licence_expire).text= " : "+markerData.getVEHICLE_LICENCE_EXPIRE()
            }
            else{
                findViewById<LinearLayout>(R.id.panel_license_date).visibility=View.GONE
            }
            findViewById<TextView>(R.id.tvDriverName).text= driverName

            // Stop-since appears only for status "stop" in any case, and a null value shows as "".
            if(markerData.getVEHICLESTATUS().equals("stop",true))
            {
                findViewById<AppCompatTextView>(R.id.tvStopSinceValue).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvStopSince).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvStopSinceValue).text = markerData.StopSince?:""
            }
            else{
                findViewById<AppCompatTextView>(R.id.tvStopSinceValue).visibility = View.GONE
                findViewById<TextView>(R.id.tvStopSince).visibility = View.GONE
            }

            // Driver details are shown for one package only, and only while the pod text layout is
            // visible.
            if(packageName.equals("com.taltator.rychletracking.vts",true) && findViewById<RelativeLayout>(R.id.pod_textview_layout).visibility==View.VISIBLE)
            {
                try {
                    findViewById<TextView>(R.id.tv_driver_no_1).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_driver_no_2).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_driver_name).text = driverName
                    findViewById<TextView>(R.id.tv_driver_no_1).text = driverNo
                    findViewById<TextView>(R.id.tv_driver_no_2).text = driverNo2
                    // A number that is empty or "NONUMBER" in any case is hidden.
                    if (driverNo.equals("", true) || driverNo.equals(
                            "NONUMBER",
                            true
                        )) {
                        findViewById<TextView>(R.id.tv_driver_no_1).visibility = View.GONE
                    }
                    if (driverNo2.equals("", true) || driverNo2.equals(
                            "NONUMBER",
                            true
                        )) {
                        findViewById<TextView>(R.id.tv_driver_no_2).visibility = View.GONE
                    }
                    // "0" shows the bundled image. Any other id is loaded from the base URL, with
                    // a "/" appended when missing, cropped to a circle at 200×200 and cached on
                    // disk.
                    if (defaultTripId == "0") {
                        findViewById<ImageView>(R.id.img_driver).setImageResource(R.drawable.delivery_man)
                    }
                    else{
                        val baseUrl = AppPreferences.getInstance(this).baseUrl
                        val url = if(baseUrl[baseUrl.length-1].toString()=="/")baseUrl else baseUrl+"/"
                        Glide.with(this).load(url+"jsp/showimage.jsp?imageId=${defaultTripId}").override(200,200).apply(
                            RequestOptions.circleCropTransform()).diskCacheStrategy(
                            DiskCacheStrategy.ALL
                        ).into(findViewById<ImageView>(R.id.img_driver))
                    }
                    // While firstLoad is true, the peek height is set to the location panel height
                    // plus the handle height.
                    if (firstLoad) {
                        bottomSheetTooltip.peekHeight =
                            findViewById<ConstraintLayout>(R.id.panelLocation).height + findViewById<View>(
                                R.id.tooltipHandler
                            ).height
                    }
                }
                catch (e:Exception)
                {
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A separate try block, so the port rows are still rebuilt when the block above fails.
        try
        {
            // Rebuild one port view per entry of the comma separated port list
            val portInfo = AppPreferences.getInstance(this).getPortInfo()
            if(portInfo != "")
            {
                // dropLastWhile removes trailing empty entries, so "IGNITION,AC," gives two ports.
                val ports = portInfo.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Old rows are removed first, so binding the item again does not add duplicate
                // rows.
                findViewById<LinearLayout>(R.id.additional_data).removeAllViews()
                for(port in ports)
                {
                    // The FUEL port shows only when AppConstants.modelNames contains "1449"; all other
                    // ports always show.
                    if(!port.equals("FUEL",true) || AppConstants.modelNames.contains("1449")) {
                        val tooltipPortView = TooltipPortView(this)
                        val portValue = getPortValue(port)
                        // The status shown comes from appHelper.getPortStatus, given the port name
                        // and its value.
                        tooltipPortView.setPortData(port, portValue, appHelper.getPortStatus(port, portValue))
                        findViewById<LinearLayout>(R.id.additional_data).addView(tooltipPortView)
                    }
                }
            }

        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }

    }

    // true hides the battery divider and the battery flow, false shows the divider again
    private fun setBatteryPanelHidden(hidden: Boolean) {
        if (hidden) {
            findViewById<View>(R.id.viewBatteryDivider).visibility = View.GONE
            findViewById<View>(R.id.flow).visibility = View.GONE
        } else {
            findViewById<View>(R.id.viewBatteryDivider).visibility = View.VISIBLE
        }
    }

    /**
     * Builds the settings dialog once, from initialize, and stores its views in lateinit fields.
     * The img_setting branch fills and shows it, and every lookup uses !!, so the layout must
     * contain all of these views.
     */
    private fun createSettingDialog() {
        val dialog = AppCompatDialog(this)
        dSetting = dialog
        dialog.setContentView(R.layout.dialog_live_tracking_playback_setting)
        // Centered, full width, and wrapping its content height.
        dialog.window!!.let { window ->
            val layoutParams = window.attributes.apply {
                gravity = Gravity.CENTER
            }
            window.attributes = layoutParams
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false)

        etOverSpeed = dialog.findViewById<EditText>(R.id.et_over_speed)!!
        overSpeedMinText = dialog.findViewById<TextView>(R.id.tv_over_speed_min)!!
        chGeofence = dialog.findViewById<AppCompatCheckBox>(R.id.ch_geofence)!!
        dialog.findViewById<RelativeLayout>(R.id.panel_stoppage)!!.visibility = View.GONE

        panelOverSpeed = dialog.findViewById(R.id.panel_over_speed)!!
        geofenceLine = dialog.findViewById(R.id.line_geofence)!!
        chBatteryVoltage = dialog.findViewById(R.id.ch_battery_voltage)!!
        chBatteryPercentage = dialog.findViewById(R.id.ch_battery_percentage)!!
        panelBatteryPercentage = dialog.findViewById(R.id.panel_battery_percentage)!!
        panelBatteryVoltage = dialog.findViewById(R.id.panel_battery_voltage)!!

        dialog.findViewById<Button?>(R.id.btn_positive)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: android.view.View?) {
                // The over-speed entry is checked only while following: blank is rejected, above
                // 200 is rejected, and 200 or less is saved. Text that is not an integer throws
                // from toInt.
                if (isTracking()) {
                    val text = etOverSpeed.text.toString().trim { it <= ' ' }
                    if (text == "") {
                        showToast(getString(R.string.please_enter_valid_speed))
                        return
                    }
                    val overSpeed = etOverSpeed.text.toString().trim { it <= ' ' }.toInt()
                    if (overSpeed > 200) {
                        showToast(getString(R.string.overspeed_must_be_smaller_than_200))
                        return
                    } else {
                        preferences.setOverSpeed(overSpeed)
                    }
                }
                // Both server calls start together. Without a network connection, clearSession
                // runs instead.
                if (isNetworkAvailable()) {
                    setGeofenceTooltip(chGeofence.isChecked)
                    setTooltip(chBatteryPercentage.isChecked, chBatteryVoltage.isChecked)
                } else {
                    clearSession()
                }
                try {
                    AppUtils.hideKeyboard(this@SingleVehicleActivity, etOverSpeed)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (dSetting.isShowing) {
                    dSetting.dismiss()
                }
            }
        })
        dialog.findViewById<Button?>(R.id.btn_negative)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: android.view.View?) {
                try {
                    AppUtils.hideKeyboard(this@SingleVehicleActivity, etOverSpeed)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (dSetting.isShowing) {
                    dSetting.dismiss()
                }
            }
        })
    }

    /**
     * true expands the sheet. false collapses it only if it is expanded. Every path sets the peek
     * height to the header plus the handle, e.g. 120 + 24 = 144 px.
     */
    private fun updateTooltipSheet(shouldShow: Boolean) {
        try {
            if (shouldShow) {
                if (bottomSheetTooltip.state != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetTooltip.state = BottomSheetBehavior.STATE_EXPANDED
                }
                val sheet = bottomSheetTooltip
                val height = findViewById<ConstraintLayout>(R.id.header)!!.height
                sheet.peekHeight = height + findViewById<View>(R.id.tooltipHandler).height
            } else if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_EXPANDED) {
                val sheet = bottomSheetTooltip
                val height = findViewById<ConstraintLayout>(R.id.header)!!.height
                sheet.peekHeight = height + findViewById<View>(R.id.tooltipHandler).height
                bottomSheetTooltip.state = BottomSheetBehavior.STATE_COLLAPSED
                // For the application id check below, an open driver panel hides the sheet
                // entirely instead of collapsing it.
                if (BuildConfig.APPLICATION_ID.contains("sigvts")) {
                    if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                        bottomSheetTooltip.peekHeight = 0
                        // STATE_HIDDEN is only accepted for a hideable sheet, so isHideable is set
                        // first.
                        bottomSheetTooltip.isHideable = true
                        bottomSheetTooltip.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            } else {
                val sheet = bottomSheetTooltip
                val height = findViewById<ConstraintLayout>(R.id.header)!!.height
                sheet.peekHeight = height + findViewById<View>(R.id.tooltipHandler).height
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Moves the vehicle marker one interpolated point further on every tick
    private fun startTickTimer(mills: Int) {
        // interval with an initial delay of 0 fires at once and then every mills ms. Ticks are
        // scheduled on io and handled on the main thread, where the map may be changed.
        Observable.interval(0, mills.toLong(), TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Long> {
            override fun onComplete() {
                Log.e("TIME", "Call : onComplete")
            }

            override fun onSubscribe(d: Disposable) {
                // The handle is kept so the end of a segment, or resetState, can stop this timer.
                disposable = d
            }

            override fun onNext(numOfTime: Long) {
                Log.e("TIME", "Call : $numOfTime")
                try {
                    // A tick does nothing when there are no points, when the segment is used up,
                    // or when no moving marker exists.
                    if (alDummyLatLng.size > 0 && countSmooth < alDummyLatLng.size && movingMarker != null) {
                        val tvCollectData = findViewById<AppCompatTextView>(R.id.tvCollectData)
                        // The collecting-data label goes away once movement starts.
                        tvCollectData.visibility = View.GONE
                        Log.e("TIME", "Marker")
                        lastLatLng = currentLatLng
                        currentLatLng = alDummyLatLng[countSmooth]
                        if (currentLatLng != null && currentPosition != null) {
                            if (selectedValue != null) {
                                removePolyline(selectedValue!!)
                                flushOverlays()
                                selectedValue = null

                            }

                            // Once more than 50 single steps are pending, they are merged: the
                            // 51st pending step triggers flushOverlays before the new step is
                            // added.
                            if (pendingOverlays.size > 50) {
                                flushOverlays()
                            }

                            // Each step is drawn as its own short polyline, and both of its ends
                            // are recorded in latLngs for the later merge.
                            pendingOverlays.add(
                                MapHelper.createPolyline(
                                    this@SingleVehicleActivity,
                                    currentPosition!!,
                                    currentLatLng!!
                                )
                            )

                            latLngs.add(currentPosition!!)
                            latLngs.add(currentLatLng!!)
                            previousposition2 = currentLatLng!!


                            // The heading is recomputed only when the point actually changed.
                            if (currentPosition != currentLatLng) {
                                markerRotation = SphericalUtil.computeHeading(
                                    currentPosition!!,
                                    currentLatLng!!
                                )
                                // Vehicle types matched by isSensitiveKeyword always report a
                                // rotation of 0.
                                if (AppHelper.AppUtils.isSensitiveKeyword(vehicleType!!)) {
                                    markerRotation = 0.0
                                }
                            }
                            currentPosition = currentLatLng

                        }

                        markerIndex++
                        // Follow the marker with the camera every 20 ticks
                        if (markerIndex == 20) {
                            markerIndex = 0
                            if (isTracking) {
                                // More than 400 points means each tick is at most 24 ms (10000 /
                                // 401), so the camera jumps instead of animating.
                                if (alDummyLatLng.size > 400) {
                                    moveCamera(alDummyLatLng[countSmooth])
                                } else {
                                    animateCamera(alDummyLatLng[countSmooth])
                                }
                            }
                        }

                        // The moving marker is removed and added again at the new point with the
                        // running icon, rotated by the heading, or by 0 for sensitive types.
                        removeOverlay(movingMarker)
                        movingMarker = addMarker(
                            alDummyLatLng[countSmooth], imageHelper
                                .getMarkerIcon(
                                    tooltipItem?.getVEHICLETYPE(),
                                    "RUNNING"
                                ), 0.5f, 0.5f,
                            (if (AppHelper.AppUtils.isSensitiveKeyword(
                                    tooltipItem!!.getVEHICLETYPE()
                                )
                            ) 0.0 else markerRotation).toFloat())
                        countSmooth = countSmooth + 1
                        Log.d("start", "ListSize Timer" + alDummyLatLng.size + " " + countSmooth)
                        // Segment finished: the icon and tooltip switch to the fix that was just
                        // reached.
                        if (countSmooth == alDummyLatLng.size) {
                            if (alTooltipData.get(nextIndex) != null) {
                                val status: String? = alTooltipData.get(nextIndex).getVEHICLESTATUS()
                                val vehicleType: String? =
                                    alTooltipData.get(nextIndex).getVEHICLETYPE()

                                updateMarkerIcon(status!!, vehicleType!!)
                                bindTooltip(alTooltipData.get(nextIndex))


                            }
                            alDummyLatLng.clear()
                            // If a later fix is already queued, the next segment starts at once.
                            // For example, with 3 fixes and nextIndex 1, prevIndex becomes 1 and
                            // nextIndex becomes 2.
                            if (alTooltipData.size > nextIndex + 1) {
                                Log.d("start", "ListSize Timer" + alTooltipData.size)
                                prevIndex = nextIndex
                                nextIndex = nextIndex + 1
                                var status: String = "RUNNING"
                                // status is "RUNNING" either way; only its letter case may come
                                // from the item.
                                if (alTooltipData.get(nextIndex).getVEHICLESTATUS()
                                        .equals("RUNNING", ignoreCase = true)
                                ) {
                                    status = alTooltipData.get(nextIndex).getVEHICLESTATUS()
                                }
                                val vehicleType: String? =
                                    alTooltipData.get(nextIndex).getVEHICLETYPE()

                                updateMarkerIcon(status, vehicleType!!)
                                bindTooltip(alTooltipData.get(nextIndex))
                                alDummyLatLng = AppHelper.AppUtils.interpolatePoints(
                                    alTooltipData.get(prevIndex).getPosition(),
                                    alTooltipData.get(nextIndex).getPosition()
                                )
                                // The current interval is disposed before a new one starts at the
                                // new segment's rate, so only one timer runs at a time.
                                disposeSubscription()
                                countSmooth = 0
                                tickDelay = 10000 / alDummyLatLng.size
                                startTickTimer(tickDelay)
                            } else {
                                // Nothing is queued, so the chain stops with nextIndex one past
                                // the last fix. For example, 3 fixes leave prevIndex 2 and
                                // nextIndex 3, so a fix later appended at index 3 is paired with
                                // index 2 in moveToNextFix.
                                Log.d("start", "isStop" + isStop)
                                isStop = true
                                prevIndex = nextIndex
                                nextIndex = nextIndex + 1
                                updateMarkerIcon(
                                    alTooltipData.get(alTooltipData.size - 1).getVEHICLESTATUS(),
                                    alTooltipData.get(alTooltipData.size - 1).getVEHICLETYPE()
                                )
                                bindTooltip(
                                    alTooltipData.get(alTooltipData.size - 1),
                                )
                                disposeSubscription()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // An error ends the interval, and only a log line records it.
            override fun onError(ex: Throwable) {
                Log.d("start", "ListSize " + ex.message)
            }
        })

    }

    /**
     * Refreshes the vehicle on each value of the timer LiveData. With this activity as the owner,
     * values are delivered only while it is started.
     */
    private fun observeTimer() {
        mTimerViewModel.getTimerData().observe(this, object : androidx.lifecycle.Observer<Long?> {
            override fun onChanged(counter: Long?) {
                if (counter != null) {
                    if (isNetworkAvailable()) {
                        val vehicleName = vehicleId
                        // Every counter value that arrives while the network is available
                        // refreshes the vehicle's data.
                        if (firstUpdate) {
                            fetchTooltipData(vehicleName)
                        }
                        // Setting the value to null, which the check above skips, keeps a handled
                        // value from being handled again when LiveData redelivers its latest
                        // value, e.g. after the activity restarts.
                        mTimerViewModel.getTimerData().setValue(null)
                    }
                }
            }
        })


        mTimerViewModel.startTimer(0, 10000)
    }

    /**
     * Runs once from onCreate after setContentView. It reads the opened vehicle, creates the view
     * model, lists, sheet, dialogs and adapters, and routes clicks to onClick; the lists must
     * exist before the first fetch or tick uses them.
     */
    private fun initialize() {
        if (intent != null) {
            // The extra is cast without a null check, so opening this screen without it throws.
            liveTrackingItem = intent.getSerializableExtra("openTooltipModel") as LiveTrackingItem
            // A null vehicleId becomes the text "null" through the string template.
            vehicleId = "${liveTrackingItem?.vehicleId}"
            title = liveTrackingItem?.vehicleNumber
            vehicleType = liveTrackingItem?.vehicleType
            isCollectDataEnabled = getPreferences().isSmooth
            // Both coordinates must be present on the opened item
            val latitude = liveTrackingItem?.lat!!
            val longitude = liveTrackingItem?.lon!!

            // The collecting-data label appears only on the first load, with smoothing on, when
            // the vehicle type reads "running".
            if (isCollectDataEnabled) {
                if (firstLoad) {
                    if (liveTrackingItem?.vehicleType?.lowercase(Locale.ENGLISH).equals("running", true)) {
                        findViewById<AppCompatTextView>(R.id.tvCollectData).visibility = View.VISIBLE
                    }
                }
            }
            toolbarSubTitle = "${liveTrackingItem?.vehicleNumber}"
        }
        mTimerViewModel = ViewModelProvider(this).get(TimerViewModel::class.java)
        imageHelper = ImageHelper(this)
        latLngByIndex = Hashtable()
        markerScales = Hashtable()
        tooltipItems = ArrayList()
        dummyLatLngList = ArrayList()
        alTooltipData = ArrayList()
        alDummyLatLng = ArrayList()
        // vehicleId2 keeps the id for server calls and extras.
        vehicleId2 = vehicleId

        MapHelper.setup(this, true)

        setupBottomSheet()
        createSettingDialog()
        setInfoWindowEnabled(true)

        // The dialog is not cancelable, so it closes only through dismiss.
        filterDialog = AlertDialog.Builder(this, R.style.AlerDialogTheme).create()
        // Inflated without a parent and used only as the view of filterDialog.
        dialogView = android.view.View.inflate(this, R.layout.lay_dialog, null)
        filterDialog.setView(dialogView)
        filterDialog.setCancelable(false)

        mapSelectionAdapter = MapTypeAdapter()

        // Slide-in and slide-out animations for the navigation panel toggled in the
        // btnMapNavigation branch.
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right)
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left)

        // Picking a row switches the map type at once; btnApplyMapType later saves the selection.
        mapSelectionAdapter.setOnItemClickListener {
            item, data -> setMapType(data.typeId)
        }

        if (getPreferences().packageName.equals("com.taltator.tracknovate.vts", true)) {
            findViewById<AppCompatImageView>(R.id.iv_add_trip).visibility = View.VISIBLE
        }

        temperatureAdapter = TemperatureAdapter(this)
        findViewById<RecyclerView>(R.id.rv_temperature).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rv_temperature).adapter = temperatureAdapter
        // Starts at the current time in the calendar from getTimeZoneCalendar, until fetchTripData
        // seeds it.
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

        hideAlertPanel()
    }

    /**
     * Places the first marker at the bound item's position, with its type and status icon and its
     * ANGLE rotation, or 0 for sensitive types. It zooms there and seeds centerLatLng and
     * currentLatLng, and does nothing when a marker already exists.
     */
    private fun addVehicleMarker() {
        if (marker == null) {
            removeOverlay(marker)

            val latLng = tooltipItem?.position!!

            val markerIconResId = imageHelper.getVehicleIcon(tooltipItem?.VEHICLETYPE, tooltipItem?.VEHICLESTATUS)

            val rotation = if (AppUtils.isSensitiveKeyword(tooltipItem!!.VEHICLETYPE)) 0f else tooltipItem?.ANGLE!!.toFloat()

            marker = addMarker(latLng, markerIconResId, 0.5f, 0.5f, rotation)

            zoomToLocation(tooltipItem!!.position)
            centerLatLng = tooltipItem?.position!!
            currentLatLng = tooltipItem?.position!!
        }
    }

    /**
     * Sends the trip time in milliseconds and the description for this vehicle. On "SUCCESS" the
     * form is reset to now and an empty text, and the dialog closes; any other status keeps the
     * dialog open for another try.
     */
    private fun submitTrip() {
        showLoader(true)
        val description = edDes.text.toString()
        getApiService().addVehicleInformation("addTrip", getPreferences().userId, vehicleId!!.toInt(), calAddTrip.timeInMillis, description).enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                try {
                    val data = response.body()
                    showLoader(false)
                    // A null body only hides the loader.
                    if (data != null) {
                        if (data.status == "SUCCESS") {
                            edDes.setText("")
                            calAddTrip.time = Date(System.currentTimeMillis())
                            showToast(getString(R.string.success))
                            AppUtils.hideKeyboard(this@SingleVehicleActivity, edDes)
                            dialogAddTrip.dismiss()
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
                showToast(getString(R.string.oops_something_wrong_server_internet))
            }
        })
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, without placing the call.
     */
    private fun dialPhone(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")
        getContext().startActivity(intent)
    }

    /**
     * Converts each geofence's points to LatLng and adds the geofence with its type, region, name
     * and colours. A null list throws inside the try, and nothing is drawn.
     */
    private fun drawGeofences(geofences: ArrayList<GeofenceDataBean>?) {
        try {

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
            e.printStackTrace()
        }
    }

    override fun getPreviewLayoutResId(): Int = R.id.mapDialogContainer

    override fun getMapLayoutResId(): Int = R.id.map_container

    /**
     * Exposes the smoothing flag read from preferences in initialize.
     */
    fun isCollectingData() = isCollectDataEnabled

    /**
     * Tears down the live state for onDestroy. It stops the tick timer, removes drawn steps,
     * clears buffers and fixes, and, if a marker was placed, removes it and redraws the geofences.
     */
    private fun resetState() {
        firstLoad = false
        autoCenter = true
        centerLatLng = null

        // The timer is stopped first, so no tick draws into lists while they are being cleared.
        disposeSubscription()
        pendingMarker?.let {
            removePolyline(it)
            pendingMarker = null
        }

        for (item in pendingOverlays) {
            removePolyline(item)
        }
        for (item in routeMarkers) {
            removePolyline(item)
        }
        removePolylines(pendingOverlays)
        removePolylines(routeMarkers)

        pendingOverlays.clear()
        routeMarkers.clear()
        latLngs.clear()
        alTooltipData.clear()
        alDummyLatLng.clear()

        currentLatLng2 = null
        lastLatLng = null
        startLatLng = null
        endLatLng = null

        endIndex = 0
        zoomLevel2 = 0

        // Geofences are cleared and loaded again only when a marker existed.
        marker?.let {
            removeOverlay(it)
            marker = null
            clearGoogleGeofences()
            clearOsmGeofences()
            loadGeofences()
        }
    }

    /**
     * Loads the vehicle's last trip entry to prefill the add-trip dialog, and on "SUCCESS" opens
     * it through showAddTripDialog.
     */
    private fun fetchTripData() {
        dateTimeText = " "
        description = " "
        toggleLoader(true)

        val tripCall = apiService.getVehicleUserDetails(
            "getTracknovateTrip",
            helper.getUserId(),
            vehicleId2!!.toInt()
        )

        tripCall.enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                try {
                    val data = response.body()
                    if (data != null) {
                        toggleLoader(false)
                        if (data.status == "SUCCESS") {

                            // With no records, the trip time starts at now and the text fields
                            // keep the " " set above.
                            if (data.records.size > 0) {
                                val record = data.records[0]
                                dateTimeText = record.get("DATETIME").asString
                                description = record.get("INFORMATION").asString
                                dateFormat = record.get("DATEFORMAT").asString
                                timeFormat = record.get("TIMEFORMAT").asString

                                // DATETIME holds epoch millis; empty or "--" falls back to the current time
                                if (!dateTimeText
                                        .equals("", ignoreCase = true) && !dateTimeText.equals(
                                        "--",
                                        ignoreCase = true
                                    )
                                ) {
                                    // Long.valueOf throws on non-numeric text, and the catch below
                                    // turns that into an "error" toast.
                                    calAddTrip.time = Date(java.lang.Long.valueOf(dateTimeText))
                                } else {
                                    calAddTrip.time = Date(System.currentTimeMillis())
                                }
                            } else {
                                calAddTrip.time = Date(System.currentTimeMillis())
                            }
                            showAddTripDialog()
                        } else {
                            showToast(getString(R.string.try_again))
                        }
                    }
                } catch (e: Exception) {
                    toggleLoader(false)
                    showToast("error")
                }
            }

            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                toggleLoader(false)
                showToast(getString(R.string.oops_something_wrong_server_internet))
            }
        })
    }

    /**
     * Public entry for showing an item, called by fetchTooltipData and the tick timer. It stores
     * the item, decides which panels apply, and then lets fillTooltip write the values.
     */
    fun bindTooltip(tooltipItem: TooltipItem) {
        this.tooltipItem = tooltipItem
        try {
            // Temperature rows appear only when featureIds contains "1611" and the item has
            // temperature data. An empty list leaves the layout's visibility unchanged.
            if (AppConstants.featureIds.contains("1611") && tooltipItem.temperaturE_DATA != null) {
                val dataArray = ArrayList<TemperatureItems>()

                if (tooltipItem.temperaturE_DATA.size > 0) {
                    (findCachedViewById(R.id.lay_temperature) as ConstraintLayout).visibility = View.VISIBLE
                    for (i in tooltipItem.temperaturE_DATA.indices) {
                        val item = TemperatureItems(
                            tooltipItem.temperaturE_DATA[i].TEMPERATURE,
                            tooltipItem.temperaturE_DATA[i].TEMPERATURE_PORT,
                            tooltipItem.temperaturE_DATA[i].UNIT,
                            tooltipItem.temperaturE_DATA[i].battery,
                            tooltipItem.temperaturE_DATA[i].batteryPort,
                            tooltipItem.bleVoltage
                        )
                        dataArray.add(item)
                    }
                    temperatureAdapter.setItems(dataArray)
                }
            } else {
                (findCachedViewById(R.id.lay_temperature) as ConstraintLayout).visibility = View.GONE
            }

            (findCachedViewById(R.id.panelSpeed) as ConstraintLayout).visibility =
                if (tooltipItem.isSpeed) View.VISIBLE else View.GONE

            (findCachedViewById(R.id.panel_ports) as LinearLayout).visibility = tooltipItem.allPortCheck

            if (packageName != "com.taltator.routeinfotechtrackingsolution.vts") {
                (findCachedViewById(R.id.panelFuel) as ConstraintLayout).visibility =
                    if (tooltipItem.FUELPORT != null) View.VISIBLE else View.GONE
            }

            (findCachedViewById(R.id.panelDuration) as ConstraintLayout).visibility =
                if (tooltipItem.TRAVELDURATION != null) View.VISIBLE else View.GONE

            if (packageName != "com.taltator.routeinfotechtrackingsolution.vts") {
                (findCachedViewById(R.id.panelLastKm) as ConstraintLayout).visibility =
                    if (tooltipItem.LASTRUNNINGDISTANCE != null) View.VISIBLE else View.GONE

                (findCachedViewById(R.id.panelLastDuration) as ConstraintLayout).visibility =
                    if (tooltipItem.LASTRUNNINGDURATION != null) View.VISIBLE else View.GONE

                (findCachedViewById(R.id.panelLastParking) as ConstraintLayout).visibility =
                    if (tooltipItem.LASTPARKDURATION != null) View.VISIBLE else View.GONE
            }

            // With several driver entries, the loop leaves the last entry's name, numbers and
            // image id in the fields.
            if (tooltipItem.driveR_INFO != null && tooltipItem.driveR_INFO?.size!! > 0) {
                try {
                    for (i in tooltipItem.driveR_INFO!!.indices) {
                        driverName = tooltipItem.driveR_INFO!![i].driveR_NAME
                        driverNo = tooltipItem.driveR_INFO!![i].driveR_NO
                        driverNo2 = tooltipItem.driveR_INFO!![i].driveR_NO2
                        defaultTripId = tooltipItem.driveR_INFO!![i].driverimg
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                driverName = "NODATA"
            }

            setBottomTitle(tooltipItem.datA_RECEIVED_TIME)

            (findCachedViewById(R.id.panel_alert) as RelativeLayout).visibility =
                if (tooltipItem.ALERT != null) View.VISIBLE else View.GONE

            (findCachedViewById(R.id.badge) as TextView).visibility =
                if (tooltipItem.ALERT != null) View.VISIBLE else View.GONE

            (findCachedViewById(R.id.panelDistance) as ConstraintLayout).visibility =
                if (tooltipItem.TRAVELDISTANCE != null) View.VISIBLE else View.GONE

            if (packageName != "com.taltator.routeinfotechtrackingsolution.vts") {
                (findCachedViewById(R.id.panelOdometer) as ConstraintLayout).visibility =
                    if (tooltipItem.ODOMETER != null) View.VISIBLE else View.GONE
            }

            (findCachedViewById(R.id.panelParking) as ConstraintLayout).visibility =
                if (tooltipItem.STOPDURATION != null) View.VISIBLE else View.GONE

            updateTooltipSettings(tooltipItem)

            // Both links use the item's coordinates; addressText may later be replaced by the
            // address lookup in fillTooltip.
            directionsUrl = "http://maps.google.com/maps?daddr=${tooltipItem.lat},${tooltipItem.lon}"
            addressText = "http://maps.google.com/maps?q=loc:${tooltipItem.lat},${tooltipItem.lon}"

            val percentage = tooltipItem.internalbatterypercentage
            val voltage = tooltipItem.internalbatteryvoltage

            (findCachedViewById(R.id.tv_percentage) as TextView).text = "$percentage  %"
            (findCachedViewById(R.id.tv_voltage) as TextView).text = "$voltage v"
            (findCachedViewById(R.id.tvExternalBatteryVoltage) as TextView).text = tooltipItem.sensorData.externalPower

            (findCachedViewById(R.id.tv_percentage_personal) as TextView).text = "$percentage  %"
            (findCachedViewById(R.id.tv_voltage_personal) as TextView).text = "$voltage v"

            // For package names other than one, "NA" hides voltage and percentage; the assignments
            // that follow then set the same views from the saved battery preferences.
            if (!preferences.packageName.equals("com.taltator.routeinfotechtrackingsolution.vts", true)) {
                (findCachedViewById(R.id.tv_voltage) as TextView).visibility =
                    if (voltage.equals("NA", true)) View.GONE else View.VISIBLE
                (findCachedViewById(R.id.tv_percentage) as TextView).visibility =
                    if (percentage.equals("NA", true)) View.GONE else View.VISIBLE

                (findCachedViewById(R.id.tv_voltage_personal) as TextView).visibility =
                    if (voltage.equals("NA", true)) View.GONE else View.VISIBLE
                (findCachedViewById(R.id.tv_percentage_personal) as TextView).visibility =
                    if (percentage.equals("NA", true)) View.GONE else View.VISIBLE
            }

            (findCachedViewById(R.id.tv_percentage) as TextView).visibility =
                if (preferences.isBatteryPercentage) View.VISIBLE else View.GONE

            (findCachedViewById(R.id.tv_voltage) as TextView).visibility =
                if (preferences.isBatteryVoltage) View.VISIBLE else View.GONE

            (findCachedViewById(R.id.tvExternalBatteryVoltage) as TextView).visibility =
                if (tooltipItem.sensorData.externalPower.length > 0 &&
                    tooltipItem.sensorData.externalPower != "NA"
                ) View.VISIBLE else View.GONE

            (findCachedViewById(R.id.tv_percentage_personal) as TextView).visibility =
                if (preferences.isBatteryPercentage) View.VISIBLE else View.GONE

            (findCachedViewById(R.id.tv_voltage_personal) as TextView).visibility =
                if (preferences.isBatteryVoltage) View.VISIBLE else View.GONE

            // The battery panel is hidden only when all three battery texts are GONE.
            setBatteryPanelHidden(
                (findCachedViewById(R.id.tv_percentage) as TextView).visibility == View.GONE &&
                    (findCachedViewById(R.id.tv_voltage) as TextView).visibility == View.GONE &&
                    (findCachedViewById(R.id.tvExternalBatteryVoltage) as TextView).visibility == View.GONE
            )

            fillTooltip(tooltipItem)

            // Expands the sheet on the first bind only.
            if (isFirstLoad) {
                updateTooltipSheet(true)
                isFirstLoad = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the server for the vehicle's latest data. The first fix places the marker and fills the
     * tooltip; a later fix at a new position is queued and the marker moves to it, any other
     * refreshes the tooltip.
     */
    private fun fetchTooltipData(vehicleId: String?) {
        apiService.getTooltipSettings("getToolTipData", helper.userId, vehicleId, packageName, "singleVehicle",
            AppHelper.getDeviceInfo())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ApiResponse<ArrayList<TooltipItem>>> {
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(response: ApiResponse<ArrayList<TooltipItem>>) {
                    // Only the first item of the response is used, and an empty or null list is
                    // ignored.
                    val item = response.data?.firstOrNull() ?: return
                    // The first fix creates the marker and makes it the moving marker. nextIndex 1
                    // points at the slot where the next fix will be stored.
                    if (alTooltipData.isEmpty()) {
                        alTooltipData.add(item)
                        tooltipItem = item
                        addVehicleMarker()
                        movingMarker = marker
                        currentPosition = item.position
                        startLatLng = item.position
                        endLatLng = item.position
                        nextIndex = 1
                        bindTooltip(item)
                    } else if (item.position != alTooltipData.last().position) {
                        alTooltipData.add(item)
                        endLatLng = item.position
                        if (isStop) moveToNextFix()
                    } else if (isStop) {
                        bindTooltip(item)
                    }
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onComplete() {}
            })
    }

    /** Starts moving the marker from the fix it stands at to the next one. */
    private fun moveToNextFix() {
        // isStop is set first, so fixes arriving during this segment only queue. prevIndex is the
        // fix just before nextIndex; after the first two fixes, this interpolates from index 0 to
        // index 1.
        isStop = false
        prevIndex = nextIndex - 1
        alDummyLatLng = AppUtils.interpolatePoints(alTooltipData[prevIndex].position, alTooltipData[nextIndex].position)
        countSmooth = 0
        // interpolatePoints must return at least one point, because its size is the divisor here.
        tickDelay = 10000 / alDummyLatLng.size
        startTickTimer(tickDelay)
    }

    /** The speed limit is asked for, and checked, while the camera follows the vehicle. */

    private fun applyTrackingState(tracking: Boolean) {
        // Sets the follow flag and the follow button's state together.
        setTracking(tracking)
        setLocationFlag(tracking)
    }

    /** Shows on the follow button whether the camera follows the vehicle. */
    private fun setLocationFlag(following: Boolean) {
        // isSelected shows on the follow button whether the camera is following; if the view is
        // not found, nothing happens.
        findCachedViewById(R.id.btnFollowVehicle)?.isSelected = following
    }

    /**
     * Falls back to the bound item's position before the first tick, and does nothing when neither
     * is known.
     */
    fun centerOnVehicle() {
        (currentLatLng ?: tooltipItem?.position)?.let { zoomToLocation(it) }
    }

    /** A focused vehicle has its tooltip sheet open. */
    private fun setVehicleFocused(focused: Boolean) {
        // Opens the tooltip sheet for true and collapses it for false.
        updateTooltipSheet(focused)
    }

    private fun refreshVehicleView() {
        // Rebinds the stored item, if there is one, so the panels show its current values.
        tooltipItem?.let { bindTooltip(it) }
    }

    fun setPageIndex(index: Int) {
        pageIndex = index
    }

    /**
     * Turns following the vehicle on or off.
     */
    fun setTracking(tracking: Boolean) {
        // isTracking decides whether the sheet callbacks and the tick timer move the camera.
        isTracking = tracking
    }

    /**
     * Runs once the map is ready. It draws geofences, wires marker, map and button clicks, starts
     * with following off, and loads the map types.
     */
    override fun onMapInitialized() {
        isMapReady = true
        loadGeofences()

        setOnMarkerClick {
            applyTrackingState(false)

            // This build's id never contains "sigvts", so the driver panel swap is never taken.
            if (BuildConfig.APPLICATION_ID.contains("sigvts") &&
                (findCachedViewById(R.id.driver_data_panel) as RelativeLayout).visibility == View.VISIBLE
            ) {
                (findCachedViewById(R.id.tooltip_data_panel) as LinearLayout).visibility = View.VISIBLE
                (findCachedViewById(R.id.driver_data_panel) as RelativeLayout).visibility = View.GONE
            }

            // A marker tap opens the tooltip only after a fix has been received.
            if (tooltipItem != null && endLatLng != null) {
                refreshVehicleView()
                setVehicleFocused(true)
            }
        }

        setTracking(false)
        setLocationFlag(false)

        (findCachedViewById(R.id.btnFollowVehicle) as AppCompatImageButton).setOnClickListener {
            setTracking(true)
            setLocationFlag(true)
            centerOnVehicle()
        }

        (findCachedViewById(R.id.mapTrafficButton) as AppCompatImageButton).setOnClickListener {
            if (isTracking()) {
                setTracking(false)
                setLocationFlag(false)
                // startLatLng!! requires that a first fix has arrived.
                zoomToLocation(startLatLng!!)
            } else {
                setTracking(true)
                setLocationFlag(true)
                centerOnVehicle()
            }
        }

        setOnLocationUpdate(LocationUpdateCallback(this))

        // A tap on the map collapses the sheet and stops following.
        setOnMapClick {
            setVehicleFocused(false)
            applyTrackingState(false)
            // For osmdroid, the marker's info window is closed. marker must be set, because
            // casting null to Marker throws.
            if (VTSApplication.instance.mapProvider == MapProvider.MAP_PROVIDER_OSM &&
                    (marker as Marker).isInfoWindowShown
            ) {
                (marker as Marker).closeInfoWindow()
            }
        }

        loadMapTypes()
    }

    /**
     * Cancels the latest tick timer; a null handle is ignored.
     */
    fun disposeSubscription() {
        disposable?.dispose()
    }

    /**
     * A single handler for all click-registered views, dispatched by id. A registered id with no
     * branch here does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.panel_alert -> {

                if (tooltipItem != null) {
                    // An alert value of "0" shows a toast instead of opening the report.
                    if (tooltipItem!!.alert == "0")
                        Toast.makeText(this, getString(R.string.no_alert_is_available), Toast.LENGTH_LONG).show()
                    else {
                        val intent = Intent(this, AlertReport::class.java)
                        intent.putExtra("vehicleId", vehicleId2!!)
                        startActivity(intent)
                    }
                }
            }

            R.id.btnMapType -> showMapTypeFilter()

            R.id.btn_google_map_route -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(directionsUrl)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.btn_google_map -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(addressText)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            R.id.panelStoppage -> {
                // The stoppage summary opens only with network and with module id "1217" enabled.
                if (isNetworkAvailable() && AppConstants.enabledModuleIds.contains("1217")) {
                    startActivity(Intent(this, RoutInfoReportsActivity::class.java)
                        .putExtra("ScreenName", "stoppageSummary")
                        .putExtra("vehicleId", vehicleId2))
                }
            }

            R.id.panelDriver -> {
                // One package swaps in the driver panel in place; any other package opens
                // DriverActivity with the whole item.
                if (packageName.equals("com.taltator.rychletracking.vts", ignoreCase = true)) {
                    //Driver
                    findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.GONE
                    tooltipItem?.let { fillTooltip(it) }
                } else {
                    // When both numbers are "NONUMBER" in any case, only a toast is shown.
                    if (driverNo.equals("NONUMBER", ignoreCase = true) && driverNo2.equals("NONUMBER", ignoreCase = true))
                        showToast(getString(R.string.driver_number_not_available))
                    else {
                        if (tooltipItem != null) {
                            val intent = Intent(this, DriverActivity::class.java)
                            intent.putExtra("DRIVER_INFO", tooltipItem!!)
                            startActivity(intent)
                        }
                    }
                }
            }

            R.id.tv_driver_no_1 -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$driverNo")
                startActivity(intent)
            }

            R.id.tv_driver_no_2 -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$driverNo2")
                startActivity(intent)
            }

            R.id.panelDriverDetail -> {

                if (driverNo.equals("NONUMBER", ignoreCase = true) && driverNo2.equals("NONUMBER", ignoreCase = true))
                    showToast(getString(R.string.driver_number_not_available))
                else if (!driverNo.equals("NONUMBER", ignoreCase = true) && !driverNo2.equals("NONUMBER", ignoreCase = true)) {
                    val items: Array<String> = arrayOf(driverNo, driverNo2)
                    AlertDialog.Builder(this, R.style.SingleChoiceDialog)
                        .setSingleChoiceItems(items, 0, null)
                        .setPositiveButton(R.string.call, { dialog: DialogInterface, which: Int ->
                            val selectedPosition: Int =
                                (dialog as AlertDialog).listView.checkedItemPosition
                            dialPhone(items[selectedPosition])
                            dialog.dismiss()
                        })
                        .setNegativeButton(R.string.cancel, { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        })
                        .show()


                } else if (!driverNo.equals("NONUMBER", ignoreCase = true))
                    dialPhone(driverNo)
                else if (!driverNo2.equals("NONUMBER", ignoreCase = true))
                    dialPhone(driverNo2)
            }

            // Tapping the location panel toggles the sheet between collapsed and expanded.
            R.id.panelLocation -> if (bottomSheetTooltip.state == BottomSheetBehavior.STATE_COLLAPSED) bottomSheetTooltip.setState(
                BottomSheetBehavior.STATE_EXPANDED
            ) else bottomSheetTooltip.setState(
                BottomSheetBehavior.STATE_COLLAPSED
            )

            R.id.panel_play_back -> {
                if (tooltipItem != null) {
                    val intent = Intent(this, PlaybackActivity::class.java)
                    intent.putExtra("vehicletype", tooltipItem!!.vehicletype)
                    intent.putExtra(" ", tooltipItem!!.speedunit)
                    intent.putExtra("vehicleId", vehicleId2!!.toInt())
                    startActivity(intent)
                }
            }

            R.id.panel_share -> {
                // Marks the share screen as not opened from live tracking before starting it.
                AppConstants.isFromLiveTracking = false
                startActivity(Intent(this, ShareLocationActivity::class.java)
                    .putExtra("location", tooltipItem?.location)
                    .putExtra("vehicleId", vehicleId2)
                    .putExtra("vehicleNumber", title)
                )
            }

            R.id.iv_close_driver -> {
                findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.GONE
                findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.VISIBLE
                // Going back from the driver panel refills and reopens the tooltip; tooltipItem
                // must be set.
                fillTooltip(tooltipItem!!)
                updateTooltipSheet(true)
            }

            R.id.iv_add_trip -> {
                fetchTripData()
            }

            // Loads the saved settings into the dialog. The over-speed panel and the geofence
            // divider are hidden here, and the speed unit label follows the bound item.
            R.id.img_setting -> {
                chGeofence.isChecked = helper.isGeofence
                etOverSpeed.setText(helper.overSpeed.toString())
                panelBatteryPercentage?.visibility = View.VISIBLE
                panelBatteryVoltage?.visibility = View.VISIBLE
                chBatteryPercentage.isChecked = helper.isBatteryPercentage
                chBatteryVoltage.isChecked = helper.isBatteryVoltage
                panelOverSpeed.visibility = View.GONE
                geofenceLine.visibility = View.GONE
                if (!dSetting.isShowing) {
                    dSetting.show()
                    overSpeedMinText.text = if (tooltipItem != null) tooltipItem!!.speedunit else ""
                }
                dSetting.show()
                overSpeedMinText.text = if (tooltipItem != null) tooltipItem!!.speedunit else ""
            }

            R.id.btnMapNavigation -> {
                // Showing slides the panel in and turns the arrow to -90. Hiding sets GONE and 90
                // only when the slide-out ends, and the listener is set again on every hide.
                if (findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility != View.VISIBLE) {
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).startAnimation(fadeInAnimation)
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.btnMapNavigation).rotation = -90F
                } else {
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).startAnimation(fadeOutAnimation)

                    fadeOutAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility = View.GONE
                            findViewById<AppCompatImageView>(R.id.btnMapNavigation).rotation = 90F
                        }

                        override fun onAnimationStart(animation: Animation?) {
                        }
                    })
                }
            }

            R.id.btnCancelMapType -> findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.GONE
            // Applying saves the selected type id and then runs applyMapType. With no selection,
            // the panel just closes.
            R.id.btnApplyMapType -> {
                val selectedItem = mapSelectionAdapter.getSelectedItem()
                if (selectedItem != null) {
                    helper.mapTypePosition = selectedItem.typeId
                    applyMapType()
                }
                findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.GONE
            }


            R.id.btnCancelSetting -> filterDialog.dismiss()

            // Both settings calls start and the dialog closes at once; their results arrive later.
            // Without network, clearSession runs instead.
            R.id.btnApplySetting -> {
                if (isNetworkAvailable()) {
                    val geofence = dialogView.findViewById<AppCompatCheckBox>(R.id.chkGeofenceValue).isChecked
                    setGeofenceTooltip(geofence)
                    val percentage = dialogView.findViewById<AppCompatCheckBox>(R.id.chkBatterPercentageValue).isChecked
                    val voltage = dialogView.findViewById<AppCompatCheckBox>(R.id.chkBatterVoltageValue).isChecked
                    setTooltip(percentage, voltage)
                } else clearSession()
                filterDialog.dismiss()
            }

            // Opens the immobilize screen with the item's number, IMEI and flags; without network,
            // clearSession runs instead.
            R.id.linear_ttSetting -> if (isNetworkAvailable()) {
                if (tooltipItem != null) {
                    val intent = Intent(this, ImmobilizeActivity::class.java)
                    intent.putExtra("vehicleNumber", tooltipItem!!.getVEHICLE_NUMBER())
                    intent.putExtra("imeiNo", tooltipItem!!.imeino)
                    intent.putExtra("isImmobilize", tooltipItem!!.isimmobilize)
                    intent.putExtra("isSecurity", tooltipItem!!.issecurity)
                    intent.putExtra("vehicleId", vehicleId2)
                    startActivity(intent)
                }
            } else clearSession()
        }
    }

    /**
     * initialize must come before observeTimer, which uses the view model created there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_vehicle)
        setupToolbar()
        enableHomeButton()

        initialize()
        observeTimer()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_vehicle_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Stops the tick timer and clears the overlays and marker before the base class is destroyed.
     */
    override fun onDestroy() {
        isDrawing = false
        resetState()
        super.onDestroy()
    }

    /**
     * Only menu_setting is handled here; every item still reaches the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_setting -> showLiveTrackingSettings()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps the keyboard hidden on return and applies the saved map type again.
     */
    override fun onResume() {
        super.onResume()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        applyMapType()
        if (isDrawing) {
            loadGeofences()
        }
    }

    // Connects the previous point to the new one with a segment
    fun addRouteSegment(item: TooltipItem?) {
        // The first call only records its point; each later call joins the previous point to this
        // one, so A, B, C draws A–B and B–C. item must not be null.
        centerLatLng?.let { overlays.add(MapHelper.createPolyline(this, it, item!!.position)) }
        centerLatLng = item!!.position
    }

    /**
     * Removes every entry in pendingOverlays from the map. Then it draws all buffered points as one
     * polyline and empties the buffer, so the next batch starts fresh and never repeats points.
     */
    fun flushOverlays() {
        pendingOverlays.forEach { this.removePolyline(it) }
        pendingOverlays.clear()

        // One polyline built from all buffered points takes the place of the single-step polylines
        // removed above.
        val polyline = MapHelper.createPolyline(this, latLngs)
        overlays.add(polyline)

        latLngs.clear()
    }

    /**
     * Builds and shows the add-trip dialog from the fields fetchTripData filled, and stores edDes
     * and dialogAddTrip for submitTrip.
     */
    fun showAddTripDialog() {
        val time = timeFormat
        val timeF: String
        // "12" gives a pattern like "dd-MM-yyyy hh:mm a"; any other value gives "dd-MM-yyyy HH:mm"
        // with the default date part.
        if (time == "12") {
            timeF = "hh:mm a"
            is12HourFormat = false
        } else {
            is12HourFormat = true
            timeF = "HH:mm"
        }
        sdfDisplay = SimpleDateFormat("$dateFormat $timeF", Locale.ENGLISH)
        // Times are shown in the time zone saved in preferences.
        sdfDisplay.timeZone = TimeZone.getTimeZone(AppPreferences.getInstance(this).timeZone)
        val builder = AlertDialog.Builder(this, R.style.MyDialogStyle)
        val root: View = LayoutInflater.from(this).inflate(R.layout.dailog_add_trip, null)
        builder.setView(root)
        builder.setCancelable(false)

        val tvDateTime = root.findViewById<TextView>(R.id.tv_date_time)
        edDes = root.findViewById(R.id.ed_description)

        val fromDrawable = ContextCompat.getDrawable(this, R.drawable.from_date)
        // MULTIPLY with black tints the icon black.
        fromDrawable!!.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY)
        tvDateTime.setCompoundDrawablesWithIntrinsicBounds(fromDrawable, null, null, null)

        edDes.setText(description)
        tvDateTime.text = sdfDisplay.format(calAddTrip.timeInMillis)
        dateCallback = object : DatePickerListener {
            override fun onDateSelected(date: Date) {
                calAddTrip.time = date
                tvDateTime.text = sdfDisplay.format(date)
            }
        }
        tvDateTime.setOnClickListener {
            val calendarDialog = SlideDatePicker.SlideDatePickerBuilder(supportFragmentManager)
            calendarDialog.setListener(dateCallback)
            calendarDialog.setInitialDate(calAddTrip.time)
            calendarDialog.setMode(2)
            calendarDialog.setIsTwelveHour(is12HourFormat)
            // The picker cannot go past the current time in the user's time zone.
            calendarDialog.setMaxDate(AppUtils.getTimeZoneCalendar(this).time)
            calendarDialog.setIndicatorColor(Color.parseColor("#1B9FCF"))
            calendarDialog.build().show()
        }

        // The buttons get null listeners here and real ones in the show listener, so Save does not
        // close the dialog by itself; it stays open until submitTrip succeeds.
        builder.setNegativeButton(getString(R.string.cancel), null)
        builder.setPositiveButton(getString(R.string.save), null)
        dialogAddTrip = builder.create()
        dialogAddTrip.setOnShowListener { dialog: DialogInterface ->
            val positiveButton: Button = dialogAddTrip.getButton(DialogInterface.BUTTON_POSITIVE)
            val negativeButton: Button = dialogAddTrip.getButton(DialogInterface.BUTTON_NEGATIVE)

            positiveButton.setOnClickListener {
                // Without a network connection, Save calls clearSession instead of submitting.
                if (isNetworkAvailable) {
                    submitTrip()
                } else {
                    clearSession()
                }
            }
            negativeButton.setOnClickListener {
                AppUtils.hideKeyboard(this, edDes)
                dialogAddTrip.dismiss()
            }
        }
        dialogAddTrip.show()
    }

    /**
     * Returns a view by id and caches it, so later lookups skip findViewById. A miss is stored as
     * null and looked up again on the next call.
     */
    fun findCachedViewById(id: Int): View? {
        var v = viewCache[id]
        if (v == null) {
            v = findViewById(id)
            viewCache[id] = v
        }
        return v
    }
}
