package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.extra.AppUtils
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.mytrack.vts.R
import java.util.Calendar

class SingleVehicleActivity :
    BaseMapActivity(),
    View.OnClickListener {

    private var deviceName: String? = null
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>

    private var vehicleStatus: Int = 0
    private var modelId: Int = 0

    private var selectedObject: Any? = null
    private var trackingObject: Any? = null

    private var liveTrackingItem: LiveTrackingItem? = null

    private var address: String = ""

    // true hides the battery divider and the battery flow, false shows the divider again
    private fun setBatteryPanelVisible(visible: Boolean) {
        if (visible) {
            findViewById<View>(R.id.viewBatteryDivider).visibility = View.GONE
            findViewById<Flow>(R.id.flow).visibility = View.GONE
        } else {
            findViewById<View>(R.id.viewBatteryDivider).visibility = View.VISIBLE
        }
    }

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

    /**
     * Builds the settings dialog and keeps it in dSetting so both button handlers dismiss this
     * same instance; it is not shown here.
     */
    private fun showSettingDialog() {
        val dialog = AppCompatDialog(this)
        dSetting = dialog
        dialog.setContentView(R.layout.dialog_live_tracking_playback_setting)
        dialog.window!!.let { window ->
            val layoutParams = window.attributes.apply {
                gravity = Gravity.CENTER
            }
            window.attributes = layoutParams
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Back and outside taps do not close the dialog, so only the two buttons end it.
        dialog.setCancelable(false)

        // Each !! throws at once if the layout lacks that id, before any listener is attached.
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
                // The speed is checked and saved only when tracking is enabled; otherwise the
                // field is ignored.
                if (isTrackingEnabled()) {
                    // The trim drops every char up to and including space, so a field of only
                    // blanks or control chars counts as empty.
                    val text = etOverSpeed.text.toString().trim { it <= ' ' }
                    if (text == "") {
                        showToast(getString(R.string.please_enter_valid_speed))
                        return
                    }
                    // An input that still has a non-digit, such as "12a", throws from toInt here,
                    // since only emptiness was checked.
                    val overSpeed = etOverSpeed.text.toString().trim { it <= ' ' }.toInt()
                    // The limit is inclusive: 200 is saved, 201 shows the toast and keeps the
                    // dialog open.
                    if (overSpeed > 200) {
                        showToast(getString(R.string.overspeed_must_be_smaller_than_200))
                        return
                    } else {
                        preferences.setOverSpeed(overSpeed)
                    }
                }
                // Without a network the geofence and battery choices are not applied and
                // clearSession runs instead.
                if (isNetworkAvailable()) {
                    applyStateFlag(chGeofence.isChecked)
                    applyStateFlags(chBatteryPercentage.isChecked, chBatteryVoltage.isChecked)
                } else {
                    clearSession()
                }
                // A failure hiding the keyboard is only printed, so the dismiss below still runs.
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
     * true expands the sheet, false collapses it only if it is expanded; every branch resets the
     * peek height first.
     */
    private fun updateTooltipSheet(shouldShow: Boolean) {
        try {
            if (shouldShow) {
                if (bottomSheetTooltip.state != BottomSheetBehavior.STATE_EXPANDED) {
                    // 3 is BottomSheetBehavior.STATE_EXPANDED.
                    bottomSheetTooltip.state = 3
                }
                val sheet = bottomSheetTooltip
                val height = findViewById<ConstraintLayout>(R.id.header)!!.height
                // The collapsed sheet shows exactly the header plus the handle, e.g. a 120 px
                // header and a 24 px handle give a peek of 144 px.
                sheet.peekHeight = height + findViewById<View>(R.id.tooltipHandler).height
            } else if (bottomSheetTooltip.state == 3) {
                val sheet = bottomSheetTooltip
                val height = findViewById<ConstraintLayout>(R.id.header)!!.height
                // Peek height is set before collapsing so the sheet settles at the current header
                // size.
                sheet.peekHeight = height + findViewById<View>(R.id.tooltipHandler).height
                bottomSheetTooltip.state = BottomSheetBehavior.STATE_COLLAPSED
                if ("com.taltator.mytrack.vts".contains("sigvts")) {
                    if (findViewById<RelativeLayout>(R.id.driver_data_panel).visibility == View.VISIBLE) {
                        // Zero peek with hideable set lets STATE_HIDDEN remove the sheet
                        // completely while the driver panel is visible.
                        bottomSheetTooltip.peekHeight = 0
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
}
