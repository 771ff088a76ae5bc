package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import app.core.net.api.model.ApiResult
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.mytrack.vts.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Date

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var isCollectDataEnabled: Boolean = false
    private var startLatLng: LatLng? = null
    private var endLatLng: LatLng? = null
    private var isRouteLoaded = false
    private var pendingMarker: Any? = null
    private var marker: Any? = null
    private var centerLatLng: LatLng? = null
    private var currentLatLng2: LatLng? = null
    private var lastLatLng: LatLng? = null

    var latLngs: ArrayList<LatLng> = ArrayList()
        private set
    private var markers = arrayListOf<Any>()
    private var routeMarkers = arrayListOf<Any>()
    private lateinit var alTooltipData: ArrayList<TooltipItem>
    private lateinit var alDummyLatLng: ArrayList<LatLng>

    private var firstUpdate = true
    var counter = 0
        private set
    private var endIndex = 0
    private var zoomLevel2 = 0
    private var selectedPosition = 0

    private var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null

    private var isLoading = false
    private var vehicleId2: String? = null
    private var selectedText: String? = null
    private var liveTrackingItem: LiveTrackingItem? = null

    private var bottomSheetLayout: ViewGroup? = null
    private var dialogView: View? = null
    private var alertDialog: AlertDialog? = null
    private var messageDialog: AlertDialog? = null

    private var chBatteryVoltage: AppCompatCheckBox? = null

    private var firstLoad: Boolean = true
    private var autoCenter: Boolean = true


    private var dateTimeText: String = ""
    private var description: String = ""

    override fun getPreviewLayoutResId(): Int = R.id.mapDialogContainer
    override fun getMapLayoutResId(): Int = R.id.map_container


    fun isTracking2() = isCollectDataEnabled

    /**
     * Returns the screen to a blank tracking state. The subscription is disposed before the marker
     * and point lists are emptied, and all coordinate fields and indexes go back to null or 0.
     */
    private fun resetState() {
        firstLoad = false
        autoCenter = true
        centerLatLng = null

        disposeSubscription()
        pendingMarker?.let {
            removePolyline(it)
            pendingMarker = null
        }

        for (item in markers) {
            removePolyline(item)
        }
        for (item in routeMarkers) {
            removePolyline(item)
        }
        removePolylines(markers)
        removePolylines(routeMarkers)

        markers.clear()
        routeMarkers.clear()
        latLngs.clear()
        // alTooltipData and alDummyLatLng are lateinit, so this throws
        // UninitializedPropertyAccessException if resetState runs before they are assigned.
        alTooltipData.clear()
        alDummyLatLng.clear()

        currentLatLng2 = null
        lastLatLng = null
        startLatLng = null
        endLatLng = null

        endIndex = 0
        zoomLevel2 = 0

        // The map is cleared and geofences are reloaded only when a marker exists. Otherwise the
        // current map drawing and geofences stay as they are.
        marker?.let {
            removeOverlay(it)
            marker = null
            clearGoogleMap()
            clearOsmGeofences()
            loadGeofences()
        }
    }

    /**
     * Requests the vehicle's trip data and opens the add-trip dialog. vehicleId2 must be non-null
     * and numeric. A null throws from !!, and text like "12a" throws NumberFormatException from
     * toInt. Both happen before enqueue and outside the try below.
     */
    private fun fetchTripData() {
        // Both values are set to a single space so that data from an earlier response is not
        // reused if this one has no records.
        dateTimeText = " "
        description = " "
        toggleLoader(true)

        val apiService = dependency.fetchTrip(
            "getTracknovateTrip",
            helper.getUserId(),
            vehicleId2!!.toInt()
        )

        apiService.enqueue(object : Callback<ApiResult> {
            override fun onResponse(call: Call<ApiResult>, response: Response<ApiResult>) {
                // A missing key makes get return null, so asString fails. A non-numeric DATETIME
                // fails in Long.valueOf. Both end in the catch, which hides the loader and shows
                // "error" instead of the dialog.
                try {
                    val data = response.body()
                    if (data != null) {
                        toggleLoader(false)
                        if (data.status == "SUCCESS") {

                            // With no records the dialog still opens, prefilled with the current
                            // time and blank text.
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
                                    // DATETIME is read as epoch milliseconds, so "60000" becomes
                                    // one minute after the epoch.
                                    getCalAddTrip.time = Date(java.lang.Long.valueOf(dateTimeText))
                                } else {
                                    getCalAddTrip.time = Date(System.currentTimeMillis())
                                }
                            } else {
                                getCalAddTrip.time = Date(System.currentTimeMillis())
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

            // Network or conversion failures land here. They only hide the loader and show a
            // message, with no retry.
            override fun onFailure(call: Call<ApiResult>, t: Throwable) {
                toggleLoader(false)
                showToast(getString(R.string.oops_something_wrong_server_internet))
            }
        })
    }


}
