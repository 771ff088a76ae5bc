package com.taltator.flitrack.vts.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.adapters.MapTypeAdapter
import com.taltator.flitrack.vts.extra.AppConstants
import com.taltator.flitrack.vts.main.playback.PlaybackActivity
import com.taltator.flitrack.vts.models.LiveTrackingItem
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.reports.AlertReport
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.mytrack.vts.R
import java.util.ArrayList

//Showing info for a single vehicle on map
@SuppressLint("SetTextI18n")
class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {

    private lateinit var filterDialog: AlertDialog
    private lateinit var dialogView: View
    private var disposable: h.a.p.b? = null
    private lateinit var mapSelectionAdapter: MapTypeAdapter

    private lateinit var slideOpen: Animation
    private lateinit var slideClose: Animation

    private lateinit var panelBatteryPercentage: ViewGroup
    private lateinit var panelBatteryVoltage: ViewGroup
    private var vehicleId: String? = null
    private var vehicleId2: String? = null
    /**
     * "NONUMBER" marks a missing driver number; the click handlers compare against it without
     * case.
     */
    private var driverNo: String = "NONUMBER"
    private var driverNo2: String = "NONUMBER"
    private var filterPosition = 0
    private var liveTrackingItem: LiveTrackingItem? = null
    private var overlays = ArrayList<Any>()
    private var longitude: Double = 0.0
    private var tooltipItem: TooltipItem? = null
    private var directionsUrl: String = ""
    private var addressText: String = ""

    private lateinit var panelOverSpeed: ViewGroup
    private lateinit var bottomSheetTooltip: BottomSheetBehavior<ViewGroup>

    private lateinit var edDes: EditText
    private lateinit var etOverSpeed: EditText
    private lateinit var chGeofence: AppCompatCheckBox
    private lateinit var chBatteryPercentage: AppCompatCheckBox
    private lateinit var chBatteryVoltage: AppCompatCheckBox
    private lateinit var dSetting: i_2
    private var dateFormat = "dd-MM-yyyy"
    private lateinit var tvOverSpeedMin: TextView
    private lateinit var lineGeofence: View

    /**
     * Stops the current subscription, if any; calling this with none is a no-op.
     */
    fun disposeSubscription() {
        disposable?.e()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.panel_alert -> {

                if (tooltipItem != null) {
                    // An alert value of "0" means no alerts, so a message is shown instead of
                    // opening the report.
                    if (tooltipItem!!.alert == "0")
                        Toast.makeText(this, getString(R.string.no_alert_is_available), Toast.LENGTH_LONG).show()
                    else {
                        val intent = Intent(this, AlertReport::class.java)
                        // vehicleId2 must be set before this panel is tapped, or the !! throws.
                        intent.putExtra("vehicleId", vehicleId2!!)
                        startActivity(intent)
                    }
                }
            }

            R.id.btnMapType -> showMapTypeFilter()

            R.id.btn_google_map_route -> {
                // Parsing and launching are wrapped so a missing map app or a malformed URL only
                // logs, instead of crashing the screen.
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
                // Requires a connection and the "1217" entry in the user's rights; otherwise the
                // tap does nothing.
                if (isNetworkAvailable() && AppConstants.userRights.contains("1217")) {
                    startActivity(Intent(this, RoutInfoReportsActivity::class.java)
                        .putExtra("ScreenName", "stoppageSummary")
                        .putExtra("vehicleId", vehicleId2))
                }
            }

            R.id.panelDriver -> {
                // This package name shows driver details inline by swapping the tooltip panel for
                // the driver panel, instead of opening DriverActivity.
                if (packageName.equals("com.taltator.rychletracking.vts", ignoreCase = true)) {
                    //Driver
                    findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.GONE
                    tooltipItem?.let { fillTooltip(it) }
                } else {
                    // "NONUMBER" is the placeholder for an absent number, compared without case;
                    // the driver screen opens only when at least one real number exists and
                    // tooltip data has loaded.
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
                            triggerLoadPage(this, items[selectedPosition])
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
                    // vehicleId2 must hold a whole number; a null or non-numeric value throws
                    // here.
                    intent.putExtra("vehicleId", vehicleId2!!.toInt())
                    startActivity(intent)
                }
            }

            R.id.panel_share -> {
                // The flag is cleared before the share screen opens so it starts from its default
                // state.
                AppConstants.shareLocationFlag = false
                startActivity(Intent(this, ShareLocationActivity::class.java)
                    .putExtra("location", tooltipItem?.location)
                    .putExtra("vehicleId", vehicleId2)
                    .putExtra("vehicleNumber", title)
                )
            }

            // Reverses the inline driver view; tooltipItem must be non-null here, otherwise the !!
            // throws.
            R.id.iv_close_driver -> {
                findViewById<RelativeLayout>(R.id.driver_data_panel).visibility = View.GONE
                findViewById<LinearLayout>(R.id.tooltip_data_panel).visibility = View.VISIBLE
                fillTooltip(tooltipItem!!)
                updateTooltipSheet(true)
            }

            R.id.iv_add_trip -> {
                fetchTripData()
            }

            // The checkboxes are refilled from stored settings on every open, so unsaved changes
            // from a previous open are discarded.
            R.id.img_setting -> {
                chGeofence.isChecked = helper.isGeofence
                etOverSpeed.setText(helper.overSpeed.toString())
                panelBatteryPercentage?.visibility = View.VISIBLE
                panelBatteryVoltage?.visibility = View.VISIBLE
                chBatteryPercentage.isChecked = helper.isBatteryPercentage
                chBatteryVoltage.isChecked = helper.isBatteryVoltage
                panelOverSpeed.visibility = View.GONE
                lineGeofence.visibility = View.GONE
                // A dialog already on screen is not shown twice; the unit label shows the tooltip
                // speed unit, or stays empty before tooltip data arrives.
                if (!dSetting.isShowing) {
                    dSetting.show()
                    tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.speedunit else ""
                }
                dSetting.show()
                tvOverSpeedMin.text = if (tooltipItem != null) tooltipItem!!.speedunit else ""
            }

            R.id.btnMapNavigation -> {
                // Visibility doubles as the toggle state: a visible panel slides closed, any other
                // state slides it open and rotates the button to point the other way.
                if (findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility != View.VISIBLE) {
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).startAnimation(slideOpen)
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.btnMapNavigation).rotation = -90F
                } else {
                    findViewById<ConstraintLayout>(R.id.layMapNavigation).startAnimation(slideClose)

                    // The listener is attached after startAnimation, before the animation's first
                    // frame runs, so onAnimationEnd still fires for this run; the panel stays
                    // visible until the slide finishes, then is hidden.
                    slideClose.setAnimationListener(object : Animation.AnimationListener {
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
            R.id.btnApplyMapType -> {
                val selectedItem = mapSelectionAdapter.getSelectedType()
                // With no type selected, the stored map type is unchanged, but the filter panel
                // still closes.
                if (selectedItem != null) {
                    helper.mapTypePosition = selectedItem.typeId
                    applyMapType()
                }
                findViewById<View>(R.id.layLiveTrackingMapFilter).visibility = View.GONE
            }


            R.id.btnCancelSetting -> filterDialog.dismiss()

            // Settings are read from the filter dialog's own view, not the activity layout;
            // offline, the session is cleared instead and the dialog closes in both cases.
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

            // Immobilize needs a connection; without one the session is cleared.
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
}
