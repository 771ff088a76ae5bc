package com.taltator.flitrack.vts.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltator.flitrack.vts.BuildConfig
import com.taltator.flitrack.vts.R
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.models.GeofenceDataBean
import com.taltator.flitrack.vts.models.MapTypeBean
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.flitrack.vts.widgets.map.MapHelper
import java.util.Calendar

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var centerLatLng: LatLng? = null
    private var disposable: h.a.p.b? = null
    private lateinit var dSetting: i_2
    private var isMapReady: Boolean = false
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    private var vehicleId: String? = null
    private var currentSpeed = 0.0
    private var currentLatLng: LatLng? = null
    private var calendar: Calendar? = null
    private var destinationLatLng: LatLng? = null
    private var filterPosition = 0

    private lateinit var dialogView: View

    private lateinit var chGeofence: AppCompatCheckBox
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private var isLoading = false
    private var currentLatLng2: LatLng? = null
    private var startLatLng: LatLng? = null
    private var overlays = ArrayList<Any>()
    private var description: String = ""
    private var selectedAddress: String? = null
    private var dateFormat = "dd-MM-yyyy"
    private var is12HourFormat = true

    private var alertDialog: AlertDialog? = null
    private var pendingMarker: Any? = null
    private var markerIndex: Int = 0
    private lateinit var mapSelectionAdapter: MapTypeAdapter

    private lateinit var filterDialog: AlertDialog

    private fun setupBottomSheet() {
        try {
            bottomSheetTooltip =
                BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.sheet_tootltip))
            bottomSheetTooltip.f0(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }

                @SuppressLint("SwitchIntDef")
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_DRAGGING -> {
                            // On this build flavour an open filter panel pins the sheet: any drag
                            // is answered by forcing it back to expanded.
                            if (BuildConfig.APPLICATION_ID.contains("sigvts")) {
                                val layFilter = findViewById<RelativeLayout>(R.id.layFilter)
                                if (layFilter.visibility == View.VISIBLE) {
                                    bottomSheetTooltip.q0(BottomSheetBehavior.STATE_EXPANDED)
                                }
                            }
                        }
    
                        BottomSheetBehavior.STATE_EXPANDED -> {
                            // Only this package switches the location text between multi-line and
                            // marquee; the collapsed branch reverses it with single-line and
                            // selection turned on.
                            if (packageName == "com.taltator.tracknsync.vts") {
                                val ttLocation = findViewById<TextView>(R.id.ttLocation)
                                ttLocation.setSingleLine(false)
                                ttLocation.isSelected = false
                            }
                            // Re-requesting EXPANDED while already expanded keeps the sheet pinned
                            // there; the map margin below then reserves the sheet height minus the
                            // handle so the camera target stays visible above it.
                            bottomSheetTooltip.q0(BottomSheetBehavior.STATE_EXPANDED)
                            // With no pending position there is nothing to re-centre on, so the
                            // callback returns without touching the margin.
                            pendingLatLng?.also {
                                setMapBottomMargin(
                                    0,
                                    0,
                                    0,
                                    findViewById<ConstraintLayout>(R.id.sheet_tootltip).getHeight() - findViewById<View>(R.id.tooltipHandler).getHeight()
                                )
                                // While tracking, the camera is left where tracking puts it; only
                                // the margin is updated.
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
                                        bottomSheetTooltip.m0(findViewById<ConstraintLayout>(R.id.constraintLayout).height + findViewById<View>(R.id.tooltipHandler).height)
                                    }
                                }, 250)
                            }
                            Log.e("TAG", "onStateChanged: eeragps")
    
                            // Collapsed, only the header is on screen, so the bottom margin
                            // shrinks to the header height before re-centring on the pending
                            // position.
                            pendingLatLng?.also {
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
    
            // Peek height starts at zero so the sheet is fully hidden until the header height is
            // known and set in the collapsed branch.
            bottomSheetTooltip.m0(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Show MAP TYPE FILTER
    private fun showMapTypeFilter() {
        MapHelper.updateMapControls(this, hasZoom = true)
        findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvMapType).adapter = mapSelectionAdapter
        findViewById<AppCompatButton>(R.id.btnSubmitFilter).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnCancelFilter).setOnClickListener(this)

        val listItems = mapSelectionAdapter.getItems()
        val tvNoData = findViewById<AppCompatTextView>(R.id.tvNoData)
        tvNoData.visibility = View.GONE
        // An empty adapter shows the no-data label; otherwise the stored map type id is matched to
        // a row so the saved choice is highlighted when the panel opens.
        if (listItems.size > 0) {
            for (i in listItems.indices) {

                // Items are stored as Any, so each one is cast back; an item of another type here
                // throws ClassCastException.
                if ((listItems[i] as MapTypeBean.TypesEntity).typeId == helper.mapTypePosition) {
                    mapSelectionAdapter.setSelectedPosition(i)
                    break
                }
            }
        } else {
            tvNoData.visibility = View.VISIBLE
        }
        mapSelectionAdapter.j()
    }


    private fun showLiveTrackingSettings() {
        dialogView.findViewById<View>(R.id.layLiveTrackingFilter).visibility = View.GONE
        dialogView.findViewById<View>(R.id.layLiveTrackingSettingFilter).visibility = View.VISIBLE

        val checkGeofence =
            dialogView.findViewById<AppCompatCheckBox>(R.id.chkGeofenceValue)
        // Each checkbox starts from the saved setting; tapping its row toggles the box, and the
        // values are only read when Submit is handled in onClick.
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
        dialogView.findViewById<View>(R.id.laySwitchGeofence)
            .setOnClickListener { checkGeofence.isChecked = !checkGeofence.isChecked }

        dialogView.findViewById<View>(R.id.laySwitchBatteryPercentage)
            .setOnClickListener { checkBatteryPercentage.isChecked = !checkBatteryPercentage.isChecked }

        dialogView.findViewById<View>(R.id.laySwitchBatteryVoltage)
            .setOnClickListener { checkBatteryVoltage.isChecked = !checkBatteryVoltage.isChecked }

        dialogView.findViewById<AppCompatButton>(R.id.btnSubmit).setOnClickListener(this)
        dialogView.findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener(this)
        filterDialog.show()
    }

    private fun loadGeofences() {
        try {
            // An empty JSON array in the cache means nothing is stored yet, so the geofences are
            // fetched instead of parsed; any parse failure is caught and only printed.
            if (helper.geofenceData.equals("[]", true)) {
                fetchGeofenceData()
            } else {
                val type = object : TypeToken<ArrayList<GeofenceDataBean>>() {}.type
                val list = Gson().fromJson<ArrayList<GeofenceDataBean>>(
                    helper.geofenceData, type
                )
                drawGeofences(list)
                // Geofences are always drawn, then shown or hidden per the saved setting, so
                // toggling the setting later needs no redraw.
                setGeofencesVisible(helper.isGeofence)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadMapTypes() {
        // A null provider string parses to null, and a provider with no types leaves the adapter
        // and the map type unchanged.
        val mapDetails = Gson().fromJson(
            helper.mapProvider,
            MapTypeBean::class.java
        )
        if (mapDetails != null && mapDetails.types.size > 0) {
            val listItems = ArrayList<Any>()
            val selectType = helper.mapTypePosition
            var typePosition = 0
            // A stored value of 0 means no type has been chosen yet; the first type's id becomes
            // the default and row 0 is selected.
            if (selectType == 0) {
                helper.mapTypePosition = mapDetails.types[0].typeId
                listItems.addAll(mapDetails.types)
            } else {
                // A stored id that matches no type leaves typePosition at 0, so row 0 is
                // highlighted even though the stored id is kept as is.
                for (i in mapDetails.types.indices) {
                    if (mapDetails.types[i].typeId == helper.mapTypePosition)
                    {
                        helper.mapTypePosition = mapDetails.types.get(i).typeId
                        typePosition = i
                    }
                    listItems.add(mapDetails.types[i])
                }
            }
            // The map type is applied after the stored id has been settled above, so a first run
            // uses the default type.
            applyMapType()
            mapSelectionAdapter.setSelectedPosition(typePosition)
            mapSelectionAdapter.setItems(listItems)
        }
    }

}
