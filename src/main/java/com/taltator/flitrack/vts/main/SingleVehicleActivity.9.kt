package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.R
import com.taltator.flitrack.vts.adapters.TemperatureAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.TemperatureItems
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import org.osmdroid.views.overlay.Marker
import java.util.Calendar

// This file holds one part of the SingleVehicleActivity class: the tooltip binding,
// the map-ready setup and the click handling. The members below are declared elsewhere in the class:
// fun setVehicleFocused(focused: Boolean)
// fun centerOnVehicle()
// fun loadGeofences()
// val endLatLng: LatLng?
// val startLatLng: LatLng?
// fun loadMapTypes()
// fun updateTooltipSettings(item: TooltipItem)
// fun fillTooltip(item: TooltipItem)
// fun setBatteryPanelVisible(visible: Boolean)
// fun updateTooltipSheet(visible: Boolean)
// val marker: Any?
// val tooltipItem: TooltipItem?
// fun applyTrackingState(tracking: Boolean)
// fun isTracking(): Boolean
// fun findCachedViewById(id: Int): View?
class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private var isRouteLoaded = false
    private var isMapReady = false
    private var vehicleId: String? = null
    private lateinit var temperatureAdapter: TemperatureAdapter
    private var driverName: String? = null
    private var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null
    private var calendar: Calendar? = null
    private var alertDialog: AlertDialog? = null
    private var pageIndex = 0
    private var progressDialog: i_2? = null
    private var chVehicleName: AppCompatCheckBox? = null
    private var defaultTripId = "0"
    private var driverNo = "NONUMBER"
    private var driverNo2 = "NONUMBER"
    private var directionsUrl: String = ""
    private var addressText: String = ""
    private var isFirstLoad = true
    private var dateFormat: String = "dd-MM-yyyy"

    fun bindTooltip(tooltipItem: TooltipItem) {
        try {
            // The temperature panel is hidden when feature 1611 is off or the temperature data is
            // null.
            if (AppConstants.featureIds.contains("1611") && tooltipItem.temperaturE_DATA != null) {
                val dataArray = ArrayList<TemperatureItems>()

                // With feature 1611 on and an empty temperature list, neither branch touches
                // lay_temperature, so it keeps its previous visibility and the adapter keeps its
                // old items.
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

            // Fuel, last-run, last-park and odometer panels are left untouched for this package
            // name, so their layout defaults apply there.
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

            if (tooltipItem.driveR_INFO != null && tooltipItem.driveR_INFO?.size!! > 0) {
                try {
                    // Each pass overwrites the driver fields, so only the last entry of
                    // driveR_INFO is kept; an exception here leaves earlier fields already
                    // assigned.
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
                // Only driverName is reset when there is no driver info; driverNo, driverNo2 and
                // defaultTripId keep whatever an earlier tooltip set.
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

            // Tooltip settings are applied before fillTooltip fills the visible panels.
            updateTooltipSettings(tooltipItem)

            // Both links are built from the current position on each bind, e.g. lat 12.5 and lon
            // 77.1 give daddr=12.5,77.1 for directions and q=loc:12.5,77.1 for the address.
            directionsUrl = "http://maps.google.com/maps?daddr=${tooltipItem.lat},${tooltipItem.lon}"
            addressText = "http://maps.google.com/maps?q=loc:${tooltipItem.lat},${tooltipItem.lon}"

            val percentage = tooltipItem.internalbatterypercentage
            val voltage = tooltipItem.internalbatteryvoltage

            (findCachedViewById(R.id.tv_percentage) as TextView).text = "$percentage  %"
            (findCachedViewById(R.id.tv_voltage) as TextView).text = "$voltage v"
            (findCachedViewById(R.id.tvExternalBatteryVoltage) as TextView).text = tooltipItem.sensorData.externalPower

            (findCachedViewById(R.id.tv_percentage_personal) as TextView).text = "$percentage  %"
            (findCachedViewById(R.id.tv_voltage_personal) as TextView).text = "$voltage v"

            // These NA checks are overwritten just below by the preference checks for
            // tv_percentage, tv_voltage and their personal copies, so the preferences decide the
            // final visibility of those four views.
            if (!preferences.appPackageName.equals("com.taltator.routeinfotechtrackingsolution.vts", true)) {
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

            // The battery panel flag is true only when all three readings are GONE, so it must run
            // after every visibility above is final; moving it earlier reads stale states.
            setBatteryPanelVisible(
                (findCachedViewById(R.id.tv_percentage) as TextView).visibility == View.GONE &&
                    (findCachedViewById(R.id.tv_voltage) as TextView).visibility == View.GONE &&
                    (findCachedViewById(R.id.tvExternalBatteryVoltage) as TextView).visibility == View.GONE
            )

            fillTooltip(tooltipItem)

            // The sheet is opened only on the first bound tooltip; later refreshes leave its state
            // to the user.
            if (isFirstLoad) {
                updateTooltipSheet(true)
                isFirstLoad = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setPageIndex(index: Int) {
        pageIndex = index
    }

    /**
     * Despite its name this only sets isRouteLoaded.
     */
    fun setTracking(tracking: Boolean) {
        isRouteLoaded = tracking
    }

    /**
     * Marks the map as ready, then loads geofences and wires marker, button, location and
     * map-click handlers before loading map types.
     */
    override fun onMapInitialized() {
        isMapReady = true
        loadGeofences()

        // A marker tap turns tracking off first, then refocuses the vehicle only when both a
        // tooltip and an end position exist.
        setOnMarkerClick {
            applyTrackingState(false)

            // This literal never contains "sigvts", so the driver panel swap is never taken.
            if ("com.taltator.mytrack.vts".contains("sigvts") &&
                (findCachedViewById(R.id.driver_data_panel) as RelativeLayout).visibility == View.VISIBLE
            ) {
                (findCachedViewById(R.id.tooltip_data_panel) as LinearLayout).visibility = View.VISIBLE
                (findCachedViewById(R.id.driver_data_panel) as RelativeLayout).visibility = View.GONE
            }

            if (tooltipItem != null && endLatLng != null) {
                refreshVehicleView()
                setVehicleFocused(true)
            }
        }

        // Tracking and the location flag start off until the user asks to follow the vehicle.
        setTracking(false)
        setLocationFlag(false)

        (findCachedViewById(R.id.btnFollowVehicle) as AppCompatImageButton).setOnClickListener {
            setTracking(true)
            setLocationFlag(true)
            centerOnVehicle()
        }

        (findCachedViewById(R.id.mapTrafficButton) as AppCompatImageButton).setOnClickListener {
            // The traffic button toggles: when tracking it stops and zooms to startLatLng, which
            // must be non-null here or the call throws.
            if (isTracking()) {
                setTracking(false)
                setLocationFlag(false)
                zoomToLocation(startLatLng!!)
            } else {
                setTracking(true)
                setLocationFlag(true)
                centerOnVehicle()
            }
        }

        // Location updates are routed through a callback holding this activity.
        setOnLocationUpdate(LocationUpdateCallback(this))

        setOnMapClick {
            setVehicleFocused(false)
            applyTrackingState(false)
            // The info window is closed only for the OSM provider, where the marker is cast to an
            // osmdroid Marker; other providers skip the cast.
            if (VTSApplication.instance.mapProvider == MapProvider.MAP_PROVIDER_OSM &&
                    (marker as Marker).isInfoWindowShown
            ) {
                (marker as Marker).closeInfoWindow()
            }
        }

        loadMapTypes()
    }
}
