package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.api.ApiResult
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.slideDatePicker.DatePickerListener
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.mytrack.vts.R
import h.a.j_2
import h.a.p.b
import java.util.Calendar

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var firstLoad = true
    private var autoCenter = true
    private var speedUnit = "Km/h"
    private var driverNo  = "NONUMBER"
    private var marker: Any? = null
    private var lastDateTime=""
    private lateinit var imageHelper: ImageHelper
    private var disposable: b? = null
    private var selectedDate: String? = null
    private var selectedTime: String? = null
    private var selectedAddress: String? = null
    private var liveTrackingItem: LiveTrackingItem? = null
    private var latitude = 0.0
    private var longitude = 0.0
    private var vehicleid: String? = null
    private var formatDate = "dd-MM-yyyy"
    private var driverName: String? = null
    private var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null
    private var lastLatLng: LatLng? = null
    private var isLoading: Boolean = false
    private lateinit var calendar: Calendar
    private lateinit var dateTimeListner: DatePickerListener
    private lateinit var dialogAddTrip: AlertDialog
    private var counter: Int = 0
    private var geofenceName: String? =null
    private lateinit var dialogView: View
    private var chBatteryPercentage:AppCompatCheckBox?=null
    /**
     * When marker is still null, nothing is updated, and other map providers are ignored.
     */
    private fun updateMarkerIcon(location: String?, vehicleType: String?) {
        when (VTSApplication.getInstance().getMapProvider()) {
            MapProvider.MAP_PROVIDER_GOOGLE -> {
                if (marker != null) {
                    // The cast must match the provider; an OSM marker kept here while the Google
                    // provider is active would throw ClassCastException.
                    val googleMarker = marker as com.google.android.gms.maps.model.Marker
                    val resId = imageHelper.getMarkerIcon(vehicleType, location)
                    googleMarker.setIcon(
                        com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId)
                    )
                }
            }
            MapProvider.MAP_PROVIDER_OSM -> {
                if (marker != null) {
                    // osmdroid needs a Drawable, so the resource is decoded to a bitmap here,
                    // while Google Maps takes the resource id directly.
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
    private fun hideAlertPanel(){
        try{
            // The alert panel stays visible only when the list contains "1212"
            if(!AppConstants.userRights.contains("1212")) {
                // The try block also catches the exception thrown when this layout has no
                // panel_alert view.
                findViewById<RelativeLayout>(R.id.panel_alert).visibility = View.GONE
            }
        }catch (ex:Exception)
        {ex.printStackTrace()}
    }
    private fun updateTooltipSettings(item: TooltipItem) {
        try {
            // The icon starts disabled, so a tooltip item with neither flag leaves it off.
            findViewById<ImageView>(R.id.ttSetting).isEnabled = false

            val isImmobilize = item.ISIMMOBILIZE
            val isSecurity = item.ISSECURITY

            // Either flag alone turns the settings icon on; the comparison is case-insensitive, so
            // "true" and "True" count as well.
            if (isImmobilize.equals("TRUE", ignoreCase = true) or isSecurity.equals("TRUE", ignoreCase = true)) {
                findViewById<ImageView>(R.id.ttSetting).isEnabled = true
            }

            // This check runs after the enable step, so an inactive vehicle keeps the icon off
            // even when it has an immobilize or security flag.
            if (helper.isRestrictedPackage && item.VEHICLESTATUS.equals("INACTIVE", ignoreCase = true)) {
                findViewById<ImageView>(R.id.ttSetting).isEnabled = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun setTooltip(
        isBatteryChecked: Boolean,
        value: Boolean
    ) {
        toggleLoader(true)
        // Work is subscribed on one scheduler and results are observed on another; both callbacks
        // hide the loader again.
        apiDependency.setTooltip("setTooltip", helper.getUserId(),isBatteryChecked,value)
            .M(h.a.v.a.b()).E(h.a.o.b.a.a())
            .c( object: j_2<ApiResult> {
                // The subscription handle is not kept, so the call cannot be disposed from here.
                override fun b(d: b) {
                }

                override fun h(apiResult: ApiResult) {
                    toggleLoader(false)
                    // The second argument is false, so the match is case-sensitive; "success"
                    // takes the error branch.
                    if ( apiResult.result.equals("SUCCESS",false)) {
                        // The local settings are written only after the server accepts the change,
                        // so a failed call leaves them as they were.
                        helper.setBatteryPercentage(isBatteryChecked)
                        helper.setBatteryVoltage(value)
                        // The standard and personal layouts each have their own percentage and
                        // voltage views, and both sets follow the same two flags.
                        findViewById<TextView>(R.id.tv_percentage).visibility=
                            if(isBatteryChecked) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_voltage).visibility=
                            if(value) View.VISIBLE else View.GONE
                        //for personal
                        findViewById<TextView>(R.id.tv_percentage_personal).visibility=
                            if(isBatteryChecked) View.VISIBLE else View.GONE
                        findViewById<TextView>(R.id.tv_voltage_personal).visibility=
                            if(value) View.VISIBLE else View.GONE

                        // true when every battery indicator is hidden
                        applyFilterState(
                            findViewById<TextView>(R.id.tv_percentage).visibility==View.GONE&&
                                    findViewById<TextView>(R.id.tv_voltage).visibility==View.GONE&&
                                    findViewById<TextView>(R.id.tvExternalBatteryVoltage).visibility==View.GONE)
                    } else {
                        showToast(getString(R.string.oops_something_wrong_server))
                    }
                }

                override fun a() {}

                // A network or parsing failure shows the same message as a non-success result.
                override fun d(e: Throwable) {
                    toggleLoader(false)
                    showToast(getString(R.string.oops_something_wrong_server))
                }
            })
    }
    private fun setGeofenceTooltip(
        isBatteryChecked: Boolean
    ) {
        toggleLoader(true)
        // The current marker-label setting is sent unchanged with the new geofence flag.
        apiDependency.setGeofenceTooltip("setGeofenceTooltip", helper.getUserId(),isBatteryChecked,helper.isMarkerLabel)
            .E(h.a.o.b.a.a()).M(h.a.v.a.b())
            .c( object: j_2<ApiResult> {
                override fun b(d: b) {
                }

                override fun h(apiResult: ApiResult) {
                    toggleLoader(false)
                    if ( apiResult.result.equals("SUCCESS",false)) {
                        helper.setGeofence(isBatteryChecked)
                        // Visibility follows the dialog checkbox, so dialogView must be
                        // initialized before this callback runs.
                        setGeofencesVisible(dialogView.findViewById<AppCompatCheckBox>(R.id.chkGeofenceValue).isChecked)
                    }else{
                        showServerError()
                    }
                }

                override fun a() {}

                // A failure here only hides the loader and shows no message, unlike setTooltip.
                override fun d(e: Throwable) {
                    toggleLoader(false)
                }
            })
    }

}
