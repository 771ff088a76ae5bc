package com.taltator.flitrack.vts.main

import android.Manifest
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.i_2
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

import app.res.network.ApiResponse
import app.res.dialogs.PermissionDialogs
import app.res.viewmodel.TimerViewModel

import f.c.c.f_2
import f.c.d.a.h_2

import h.a.j_2
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Hashtable
import java.util.Locale

class SingleVehicleActivity : BaseMapActivity(),View.OnClickListener {

    private lateinit var alDummyLatLng: ArrayList<LatLng>
    private var filterDialog: i_2? = null
    private var timerViewModel: TimerViewModel? = null
    private var vehicleId: String? = null
    private var firstUpdate = true
    private var currentMarkerIcon = 0

    private var fadeInAnimation: Animation? = null
    private var fadeOutAnimation: Animation? = null
    private var lastLatLng: LatLng? = null
    private var currentLatLng: LatLng? = null
    private var counter = 0
    private var startLatLng: LatLng? = null
    private var endLatLng: LatLng? = null
    private lateinit var alTooltipData: ArrayList<TooltipItem>
    private var endIndex = 0
    private var filterPosition = 0
    private var liveTrackingItem: LiveTrackingItem? = null
    private var latitude = 0.0
    private var longitude = 0.0
    private var geofenceName: String? = null
    /**
     * "NONUMBER" is the starting value for both driver numbers instead of null.
     */
    private var driverNo: String? = "NONUMBER"
    private var driverNo2: String? = "NONUMBER"
    private var driverName: String? = null
    private var addressText = ""
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    private var alertDialog: AlertDialog? = null
    private var dateTimeText = ""
    /**
     * The trip id starts as the string "0" rather than null.
     */
    private var defaultTripId = "0"
    private var description: String? = null
    private var tripDescription: String? = null
    private var dateFormat = "dd-MM-yyyy"
    private var tooltipItem: TooltipItem? = null
    private var distanceUnit = ""
    private var speedUnit = "Km/h"
    private var showSelectedTime: Boolean = false
    private var pageIndex = 0
    private var defaultDateTime: String? = null
    private var edDes: EditText? = null
    private var imageHelper: ImageHelper? = null
    private var chGeofence: AppCompatCheckBox? = null
    private var bottomSheetLayout: ViewGroup? = null
    private var chBatteryVoltage: AppCompatCheckBox? = null
    private var firstLoad = true
    private var chBatteryPercentage: AppCompatCheckBox? = null
    private var isGeofenceChecked: Boolean = false
    private var selectedDate: String? = null
    private var isFilterApplied: Boolean = false
    private var geofenceLine: View? = null

    private var markerIndex = 0
    private var heading = 0.0
    private var markerLatLng: LatLng? = null
    private var fromLatLng: LatLng? = null
    private var toLatLng: LatLng? = null
    private var startDateText = ""
    private var endDateText = ""
    private var vehicleMarker: Any? = null
    private var startMarker: Any? = null
    private var routePoints: ArrayList<LatLng> = ArrayList()
    private var markers: ArrayList<Any> = ArrayList()
    private var polylines: ArrayList<Any> = ArrayList()
    private var bearings: Hashtable<Int, Float>? = null
    private var positions: Hashtable<Int, LatLng>? = null
    private var disposable: h.a.p.b? = null
    private var tripDialog: AlertDialog? = null
    private var tooltipView: View? = null
    private var tooltipLayout: ViewGroup? = null
    private var replayLayout: ViewGroup? = null
    private var edTripName: EditText? = null
    private var tvTripDate: TextView? = null
    private var mapTypeAdapter: MapTypeAdapter? = null
    private var temperatureAdapter: TemperatureAdapter? = null
    private lateinit var calAddTrip: Calendar
    private var dateFormatter: SimpleDateFormat? = null
    private var datePickerListener: DatePickerListener? = null
    private var isTooltipOpen: Boolean = false
    private var isDialogOpen: Boolean = false
    private var isAnimating: Boolean = false
    private var isFirstTooltip = true
    private var isFirstDate = true
    private var isFirstResume = true

    private fun requestLocationPermission() {
        // Requests ACCESS_FINE_LOCATION and reacts in h() to the single result it emits.
        f.g.a.b(this).l(Manifest.permission.ACCESS_FINE_LOCATION).c(
            object : j_2<f.g.a.a> {
                override fun a() {}

                override fun b(d: h.a.p.b) {}

                override fun h(permission: f.g.a.a) {

                    // Location is enabled only when permission.b is set; when neither permission.b
                    // nor permission.c is set, the user is sent toward the app settings instead,
                    // and otherwise nothing happens.
                    if (permission.b) {
                        setMyLocationEnabled(isMyLocationEnabled)
                    } else if (!permission.c) {

                        PermissionDialogs.showPermissionDialog(
                            this@SingleVehicleActivity,
                            getString(R.string.gps_location_permission),
                            getString(R.string.you_must_enable_current_location_permission),
                            getString(R.string.go_to_settings),
                            getString(R.string.cancel),
                            false,
                            object : PermissionDialogs.SettingsCallback {
                                override fun onOpenSettings() {
                                    openAppSettings()
                                }

                                override fun onCancel() {
                                }
                            }
                        )
                    }
                }

                // Errors from the permission request are dropped, so a failed request leaves the
                // location layer unchanged.
                override fun d(e: Throwable) {}
            }
        )
    }

    private fun checkLocationPermission() {
        // When the permission is already held, location is enabled straight away; otherwise the
        // request runs only after the user taps enable in the dialog.
        if (!AppHelper.hasPermissions(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // Show dialog asking user to enable permission

            PermissionDialogs.showEnableDialog(
                context = this,
                title = getString(R.string.gps_location_permission),
                message = getString(R.string.you_must_enable_current_location_permission),
                enableButton = getString(R.string.enable),
                showCancel = true,
                callback = object : PermissionDialogs.EnableCallback {
                    override fun onEnable() {
                        requestLocationPermission()
                    }
                }
            )
        } else {
            setMyLocationEnabled(isMyLocationEnabled)
        }
    }

    private fun calculateDistance(from: LatLng, to: LatLng): Double {
        // The value from h_2.b is taken as meters; each unit branch divides by meters per unit,
        // e.g. 3218.68 m is 2.0 for "miles" and 3.21868 for "km".
        var distance = h_2.b(from, to) // meters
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
        // The km and miles results pass through Float, so they keep only single precision; the
        // nautical-mile branch returns early and skips this narrowing.
        return distance.toFloat().toDouble()
    }


    private fun fetchGeofenceData() {
        if (isNetworkAvailable) {
            // Without a network the session is cleared rather than keeping geofences that may be
            // stale.
            val mCall = apiService.request("getGeofenceData", helper.userId,"Open",helper.liveTrackingScreenId,"Overview", 0,helper.subAction)
            // The request runs on the scheduler from h.a.v.a.b() and results arrive on the one
            // from h.a.o.b.a.a(), so the map calls in h() can touch views.
            mCall.M(h.a.v.a.b())
                .E(h.a.o.b.a.a())
                .c(object : j_2<ApiResponse<ArrayList<GeofenceDataBean>>> {
                    override fun a()
                    {

                    }

                    override fun b(d: h.a.p.b)
                    {
                    }

                    override fun h(response: ApiResponse<ArrayList<GeofenceDataBean>>)
                    {
                        // Both sets of geofence shapes are cleared before drawing, so repeated
                        // fetches replace the shapes instead of stacking duplicates.
                        clearOsmGeofences()
                        clearGeofences()
                        drawGeofences(response.data)
                        // Visibility follows helper.isGeofence after every redraw, so a fresh draw
                        // does not override the stored preference.
                        setGeofencesVisible(helper.isGeofence)
                        // The response list is stored serialized by f_2().s in helper.geofenceData
                        // after drawing.
                        helper.geofenceData = f_2().s(response.data)

                    }


                    // A failed fetch is ignored, which leaves the geofences from the last
                    // successful fetch on the map.
                    override fun d(e: Throwable)
                    {
                    }
                })
        } else  clearSession()

    }

    /**
     * Maps a sensor name, compared case-insensitively in English locale, to the matching port
     * field of tooltipItem; unknown names give "na".
     */
    private fun getPortValue(name: String): String {
        // Every known name dereferences tooltipItem with !!, so tooltipItem must be set before
        // this is called or it throws NullPointerException.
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

}
