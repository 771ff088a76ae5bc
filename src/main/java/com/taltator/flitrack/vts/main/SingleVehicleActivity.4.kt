package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.SessionHelper
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.TooltipPortView
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.mytrack.vts.R
import app.res.BuildConfig
import app.res.ResourceIds
import app.res.viewmodel.TimerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {


    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>
    private var latLngs = java.util.ArrayList<LatLng>()
    private var endLatLng: LatLng? = null
    private var destinationLatLng: LatLng? = null
    private var isRouteLoaded: Boolean = false
    private var maxSpeed: Double = 0.0
    private var calendar: Calendar? = null
    private var vehicle_id: String? = null
    private var timerViewModel: TimerViewModel? = null
    private var driverName: String? = null
    private var panelBatteryVoltage: ViewGroup? = null
    private var alertDialog: AlertDialog? = null
    private var progressDialog2: i_2? = null
    private var defaultTripId = "0"
    private var driverNo = "NONUMBER"
    private var driverNo2 = "NONUMBER"
    private var firstLoad = true
    private var addressText = ""
    private var dateFormat = "dd-MM-yyyy"

    /**
     * Fills the bottom tooltip panel with the details of the given vehicle.
     */
    private fun fillTooltip(markerData: TooltipItem) {

        // Any exception thrown while filling the panel stops the remaining steps of this block,
        // but the port list below sits in its own try and is still rebuilt.
        try {
            if (BuildConfig.GET_GOOGLE_ADDRESS) {
                // The address lookup runs off the main thread, so the fields below are filled
                // before the address arrives; addressText keeps the last result between calls.
                GlobalScope.launch {
                    val addr = AppHelper.AddressHelper.getAddress(
                        this@SingleVehicleActivity,
                        markerData.getLATITUDE().toDouble(),
                        markerData.getLONGITUDE().toDouble(),
                        helper.userName
                    )
                    if (addr != null) {
                        // Removes doubled commas and ",null" pieces from the joined address, e.g.
                        // "Main Rd,,null,City" becomes "Main RdCity" because each ",," match
                        // removes both commas.
                        addressText = addr.replace(",,", "")
                            .replace(",null","")
                    }
                    else{
                        // A null lookup result clears the address rather than leaving the previous
                        // vehicle's text.
                        addressText = ""
                    }

                    // Views may only be touched on the main thread
                    withContext(Dispatchers.Main) {
                        findViewById<TextView>(ResourceIds.address).text =  addressText
                        // Visibility is decided by the LOCATION field even when the text shown
                        // comes from the lookup, so a "--" location hides the panel whatever
                        // address was found.
                        findViewById<ConstraintLayout>(ResourceIds.panelLocation).visibility= if(markerData.getLOCATION().equals("--",true)) View.GONE else View.VISIBLE
                    }
                }
            }
            else{
                findViewById<TextView>(ResourceIds.address).text =  markerData.getLOCATION()
                findViewById<ConstraintLayout>(ResourceIds.panelLocation).visibility= if(markerData.getLOCATION().equals("--",true)) View.GONE else View.VISIBLE
            }
            // Hidden first so a POI from an earlier call does not stay on screen when the new one
            // is empty, "na" or "--".
            findViewById<TextView>(ResourceIds.ttPOI).visibility=View.GONE
            if(markerData.nearestPOI!=null &&
                markerData.nearestPOI!!.isNotBlank() &&
                !markerData.nearestPOI!!.equals("na", true) &&
                markerData.nearestPOI!="--") {
                findViewById<TextView>(ResourceIds.ttPOI).visibility=View.VISIBLE
                findViewById<TextView>(ResourceIds.ttPOI).text =
                    getString(R.string.poi) + ": " + markerData.nearestPOI
            }

            // Peek height of the tooltip follows the measured height of the location panel
            findViewById<ConstraintLayout>(ResourceIds.panelLocation).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself after the first layout pass, so each call adjusts
                // the peek height only once; every call to this method registers a new listener.
                override fun onGlobalLayout() {
                    // Peek height is the location panel plus the drag handle, so only those two
                    // stay visible when the sheet is collapsed.
                    bottomSheetTooltip.peekHeight = findViewById<ConstraintLayout>(ResourceIds.panelLocation).height + findViewById<View>(ResourceIds.tooltipHandler).height
                    findViewById<ConstraintLayout>(ResourceIds.panelLocation).viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })


            // The id is compared as a string, so it must match the stored parking ids exactly.
            if(helper.getParkingObjectIds().contains(markerData.getVEHICLE_ID().toString()))
            {
                findViewById<TextView>(ResourceIds.tv_parked).visibility=View.VISIBLE
            }
            else{
                findViewById<TextView>(ResourceIds.tv_parked).visibility=View.GONE
            }
            // Personal trackers, matched by type "Personal Tracker", "Male" or "Female" ignoring
            // case, use the compact layout and hide the vehicle details scroll view.
            if(markerData.getVEHICLETYPE().equals("Personal Tracker",true) || markerData.getVEHICLETYPE().equals("Male",true) || markerData.getVEHICLETYPE().equals("Female",true))
            {
                findViewById<LinearLayout>(ResourceIds.view_personal_tooltip).visibility= View.VISIBLE
                findViewById<LinearLayout>(ResourceIds.view_vts_tooltip).visibility= View.GONE
                findViewById<NestedScrollView>(ResourceIds.nsv_tooltip).visibility= View.GONE
                findViewById<TextView>(ResourceIds.tv_battery_percent_personal).text=markerData.getBATTERYPERCENT()+"%"
                // An "NA" battery value would show as "NA%", so the field is hidden in that case.
                findViewById<TextView>(ResourceIds.tv_battery_percent_personal).visibility=if(markerData.getBATTERYPERCENT().equals("NA",true)) View.GONE else View.VISIBLE
                findViewById<TextView>(ResourceIds.tv_device_type_personal).text=markerData.getDEVICEMODEL()

            }
            else{
                findViewById<LinearLayout>(ResourceIds.view_personal_tooltip).visibility= View.GONE
                findViewById<LinearLayout>(ResourceIds.view_vts_tooltip).visibility= View.VISIBLE
            }

            // The enabled state of the setting icon decides whether the immobilize controls show;
            // the weight sum of the bottom bar counts the visible buttons, one more in the
            // rychletracking package.
            if(findViewById<ImageView>(ResourceIds.ttSetting).isEnabled){
                findViewById<ImageView>(ResourceIds.ttSetting).visibility = View.VISIBLE
                findViewById<TextView>(ResourceIds.text_immobilize).visibility = View.VISIBLE
                findViewById<RelativeLayout>(ResourceIds.linear_ttSetting).visibility = View.VISIBLE
                findViewById<LinearLayout>(ResourceIds.ll_bottom_tooltip).weightSum =  if(packageName == "com.taltator.rychletracking.vts"){5f}else{4f}
            }
            else{
                findViewById<ImageView>(ResourceIds.ttSetting).visibility = View.GONE
                findViewById<TextView>(ResourceIds.text_immobilize).visibility = View.GONE
                findViewById<RelativeLayout>(ResourceIds.linear_ttSetting).visibility = View.GONE
                findViewById<LinearLayout>(ResourceIds.ll_bottom_tooltip).weightSum =  if(packageName == "com.taltator.rychletracking.vts"){4f}else{3f}
            }
            findViewById<TextView>(ResourceIds.ttOdometer).text=markerData.getODOMETER()
            findViewById<TextView>(ResourceIds.ttSpeed).text=markerData.getSPEED()+" "+markerData.getSPEEDUNIT()
            findViewById<TextView>(ResourceIds.tvLastDuration).text=markerData.getLASTRUNNINGDURATION()
            findViewById<TextView>(ResourceIds.tvTotalDuration).text=markerData.getTRAVELDURATION()
            findViewById<TextView>(ResourceIds.tvLastDistance).text=markerData.getLASTRUNNINGDISTANCE()
            findViewById<TextView>(ResourceIds.tvTotalDistance).text=markerData.getTRAVELDISTANCE()
            findViewById<TextView>(ResourceIds.tvLastParking).text=markerData.getLASTPARKDURATION()
            findViewById<TextView>(ResourceIds.tvTotalParking).text=markerData.getSTOPDURATION()
            findViewById<TextView>(ResourceIds.ttFuel).text=markerData.getFUEL()
            findViewById<TextView>(ResourceIds.tv_vehicle_no).text=markerData.getVEHICLE_NUMBER()
            try
            {
                // Both date and time are parsed from DATA_RECEIVED_TIME; a value that does not
                // match the parse pattern shows a toast and leaves the earlier date and time text
                // in place, while the remaining fields are still filled.
                findViewById<TextView>(ResourceIds.tv_date).text= AppHelper.formatStringDate(helper.userDateFormat,markerData.getDATA_RECEIVED_TIME())
                findViewById<TextView>(ResourceIds.tv_time).text= AppHelper.convertDateFormat("dd-MM-yyyy hh:mm:ss",markerData.getDATA_RECEIVED_TIME(),helper.userTimeFormat)
            }
            catch (e:Exception){
                Toast.makeText(
                    this,
                    "Improper date format",
                    Toast.LENGTH_SHORT
                ).show()
            }
            findViewById<TextView>(ResourceIds.tv_avg_value).text= markerData.getAVG_SPEED()+" "+markerData.getSPEEDUNIT()
            findViewById<TextView>(ResourceIds.tv_max_value).text= markerData.getMAX_SPEED()+" "+markerData.getSPEEDUNIT()
            findViewById<TextView>(ResourceIds.badge).text= markerData.getALERT()


            // Fuel is hidden for packages whose name contains these words; other packages keep
            // whatever visibility the fuel panel already had.
            if(packageName.contains("balin") ||packageName.contains("routeinfotechtrackingsolution") )
            {
                findViewById<TextView>(ResourceIds.ttFuel).visibility = View.GONE
                findViewById<ConstraintLayout>(ResourceIds.panelFuel).visibility=View.GONE
            }

            if(markerData.getVEHICLE_LICENCE_EXPIRE()!="--")
            {
                findViewById<LinearLayout>(ResourceIds.panel_license_date).visibility=View.VISIBLE
                findViewById<TextView>(ResourceIds.tv_vehicle_licence_expire).text= " : "+markerData.getVEHICLE_LICENCE_EXPIRE()
            }
            else{
                findViewById<LinearLayout>(ResourceIds.panel_license_date).visibility=View.GONE
            }
            findViewById<TextView>(ResourceIds.tvDriverName).text= driverName

            if(markerData.getVEHICLESTATUS().equals("stop",true))
            {
                findViewById<AppCompatTextView>(ResourceIds.tvStopSinceValue).visibility = View.VISIBLE
                findViewById<TextView>(ResourceIds.tvStopSince).visibility = View.VISIBLE
                // StopSince may be null, and the empty string keeps the view from showing stale
                // text.
                findViewById<AppCompatTextView>(ResourceIds.tvStopSinceValue).text = markerData.StopSince?:""
            }
            else{
                findViewById<AppCompatTextView>(ResourceIds.tvStopSinceValue).visibility = View.GONE
                findViewById<TextView>(ResourceIds.tvStopSince).visibility = View.GONE
            }

            // The driver block is only filled in the rychletracking package, and only while the
            // POD layout is visible.
            if(packageName.equals("com.taltator.rychletracking.vts",true) && findViewById<RelativeLayout>(ResourceIds.pod_textview_layout).visibility==View.VISIBLE)
            {
                try {
                    findViewById<TextView>(ResourceIds.tv_driver_no_1).visibility = View.VISIBLE
                    findViewById<TextView>(ResourceIds.tv_driver_no_2).visibility = View.VISIBLE
                    findViewById<TextView>(ResourceIds.tv_driver_name).text = driverName
                    findViewById<TextView>(ResourceIds.tv_driver_no_1).text = driverNo
                    findViewById<TextView>(ResourceIds.tv_driver_no_2).text = driverNo2
                    // An empty number or the "NONUMBER" placeholder, ignoring case, hides that
                    // number's view.
                    if (driverNo.equals("", true) || driverNo.equals(
                            "NONUMBER",
                            true
                        )) {
                        findViewById<TextView>(ResourceIds.tv_driver_no_1).visibility = View.GONE
                    }
                    if (driverNo2.equals("", true) || driverNo2.equals(
                            "NONUMBER",
                            true
                        )) {
                        findViewById<TextView>(ResourceIds.tv_driver_no_2).visibility = View.GONE
                    }
                    // A trip id of "0" means no driver photo, so the bundled drawable is used
                    // instead of a download.
                    if (defaultTripId == "0") {
                        findViewById<ImageView>(ResourceIds.img_driver).setImageResource(R.drawable.delivery_man)
                    }
                    else{
                        val baseUrl = SessionHelper.getInstance(this).baseUrl
                        val url = if(baseUrl[baseUrl.length-1].toString()=="/")baseUrl else baseUrl+"/"
                        Glide.with(this).load(url+"jsp/showimage.jsp?imageId=${defaultTripId}").override(200,200).apply(
                            RequestOptions.o0()).diskCacheStrategy(
                            DiskCacheStrategy.ALL
                        ).into(findViewById<ImageView>(ResourceIds.img_driver))
                    }
                    if (firstLoad) {
                        // The peek height is set right away on the first load, as the layout
                        // listener above only runs after the next layout pass.
                        bottomSheetTooltip.peekHeight =
                            findViewById<ConstraintLayout>(ResourceIds.panelLocation).height + findViewById<View>(
                                ResourceIds.tooltipHandler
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

        try
        {
            // Rebuild one port view per entry of the comma separated port list
            val portInfo = SessionHelper.getInstance(this).getPortInfo()
            // An empty port list leaves the previous port views in place, since removeAllViews
            // only runs when there are ports.
            if(portInfo != "")
            {
                // Trailing empty entries from a final comma are dropped, e.g. "FUEL,AC," gives
                // ["FUEL","AC"]; empty entries in the middle are kept.
                val ports = portInfo.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Old port views are removed first so repeated calls do not stack duplicates.
                findViewById<LinearLayout>(ResourceIds.additional_data).removeAllViews()
                for(port in ports)
                {
                    // The FUEL port shows only when allowedObjectId contains "1449"; all other
                    // ports always show.
                    if(!port.equals("FUEL",true) || AppConstants.allowedObjectId.contains("1449")) {
                        val tooltipPortView = TooltipPortView(this)
                        val portValue = getPortValue(port)
                        tooltipPortView.setPortData(port, portValue, appHelper.getPortStatus(port, portValue))
                        findViewById<LinearLayout>(ResourceIds.additional_data).addView(tooltipPortView)
                    }
                }
            }

        }
        catch (e:Exception)
        {
            e.printStackTrace()
        }

    }

}
