package com.taltator.flitrack.vts.main

import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.i_2
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.v
import app.res.ResourceIds
import app.res.viewmodel.TimerViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.taltator.flitrack.vts.extra.AppHelper
import com.taltator.flitrack.vts.extra.ImageHelper
import com.taltator.flitrack.vts.models.TooltipItem
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.flitrack.vts.widgets.map.MapHelper
import f.c.d.a.h_2
import h.a.j_2
import java.util.Hashtable
import java.util.concurrent.TimeUnit

class SingleVehicleActivity : BaseMapActivity(), View.OnClickListener {
    private var startLatLng: LatLng? = null
    private var endLatLng: LatLng? = null

    private var prevIndex = 0
    private var isMapReady = false
    private var tickDelay = 0
    private var lastLatLng: LatLng? = null
    private lateinit var imageHelper: ImageHelper
    private lateinit var mTimerViewModel: TimerViewModel

    private var filterPosition = 0
    private var driverName: String? = null
    private lateinit var htPrevAngle: Hashtable<Int, Float>
    private var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null
    private var alertDialog: AlertDialog? = null
    private var progressDialog2: i_2? = null
    private lateinit var htLastLatLng: Hashtable<Int, LatLng>

    private var centerLatLng: LatLng? = null
    private var addressText: String? = ""
    private var dateTimeText: String? = ""
    private var dateFormat: String? = "dd-MM-yyyy"
    private var firstUpdate = true

    // Moves the vehicle marker one interpolated point further on every tick
    private fun startTickTimer(mills: Int) {
        h.a.g_2.z(0, mills.toLong(), TimeUnit.MILLISECONDS).M(h.a.v.a.b()).E(h.a.o.b.a.a()).c(object : h.a.j_2<Long> {
            override fun a() {
                Log.e("TIME", "Call : onComplete")
            }

            override fun b(d: h.a.p.b) {
                // The subscription handle is stored so the timer can be stopped later.
                disposable = d
            }

            override fun h(numOfTime: Long) {
                Log.e("TIME", "Call : $numOfTime")
                try {
                    // Ticks do nothing until interpolated points exist, the index is still inside
                    // the list, and a marker has been placed.
                    if (alDummyLatLng.size > 0 && countSmooth < alDummyLatLng.size && markernew != null) {
                        val tvCollectData = findViewById<AppCompatTextView>(ResourceIds.tvCollectData)
                        tvCollectData.visibility = View.GONE
                        Log.e("TIME", "Marker")
                        // The point being replaced is kept as lastLatLng before currentLatLng
                        // advances to the next interpolated point.
                        lastLatLng = currentLatLng
                        currentLatLng = alDummyLatLng[countSmooth]
                        if (currentLatLng != null && currentPosition != null) {
                            // A selected polyline is removed once, its overlays are flushed, and
                            // the selection is cleared so this runs only on the first tick after
                            // selecting.
                            if (selectedValue != null) {
                                removePolyline(selectedValue!!)
                                flushOverlays()
                                selectedValue = null

                            }

                            // Queued polylines are flushed once more than 50 are pending, which
                            // keeps the batch bounded.
                            if (pendingOverlays.size > 50) {
                                flushOverlays()
                            }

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
                            currentPosition = currentLatLng


                            if (currentPosition != currentLatLng) {
                                speedValue = h_2.c(
                                    currentPosition!!,
                                    currentLatLng!!
                                )
                                // Vehicle types matched by isSensitiveKeyword always report a
                                // speed of 0.
                                if (AppHelper.AppUtils.isSensitiveKeyword(vehicleType!!)) {
                                    speedValue = 0.0
                                }
                            }

                        }

                        markerIndex++
                        // Follow the marker with the camera every 20 ticks
                        if (markerIndex == 20) {
                            markerIndex = 0
                            if (!isTracking) {
                                // Long point lists move the camera without animation, and shorter
                                // ones animate it.
                                if (alDummyLatLng.size > 400) {
                                    moveCamera(alDummyLatLng[countSmooth])
                                } else {
                                    animateCamera(alDummyLatLng[countSmooth])
                                }
                            }
                        }

                        // The old marker is removed before a new one is added at the current
                        // point, so a single vehicle marker stays on the map.
                        removeOverlay(markernew)
                        markernew = addMarker(
                            alDummyLatLng[countSmooth], imageHelper
                                .getMarkerIcon(
                                    tooltipItem?.getVEHICLETYPE(),
                                    "RUNNING"
                                ), 0.5f, 0.5f,
                            (if (AppHelper.AppUtils.isSensitiveKeyword(
                                    tooltipItem!!.getVEHICLETYPE()
                                )
                            ) 0.0 else speedValue).toFloat())
                        countSmooth = countSmooth + 1
                        Log.d("start", "ListSize Timer" + alDummyLatLng.size + " " + countSmooth)
                        // The last interpolated point of this segment has been drawn. Either the
                        // next segment is started or playback stops.
                        if (countSmooth == alDummyLatLng.size) {
                            if (alTooltipData.get(nextIndex) != null) {
                                val status: String? = alTooltipData.get(nextIndex).getVEHICLESTATUS()
                                val vehicleType: String? =
                                    alTooltipData.get(nextIndex).getVEHICLETYPE()

                                relayStrings(status!!, vehicleType!!)
                                bindTooltip(alTooltipData.get(nextIndex))


                            }
                            alDummyLatLng.clear()
                            // Another reported position follows, so points are interpolated from
                            // the previous position to the new next one and countSmooth restarts
                            // at 0.
                            if (alTooltipData.size > nextIndex + 1) {
                                Log.d("start", "ListSize Timer" + alTooltipData.size)
                                prevIndex = nextIndex
                                nextIndex = nextIndex + 1
                                // The status defaults to RUNNING before the next item's status is
                                // checked.
                                var status: String = "RUNNING"
                                if (alTooltipData.get(nextIndex).getVEHICLESTATUS()
                                        .equals("RUNNING", ignoreCase = true)
                                ) {
                                    status = alTooltipData.get(nextIndex).getVEHICLESTATUS()
                                }
                                val vehicleType: String? =
                                    alTooltipData.get(nextIndex).getVEHICLETYPE()

                                relayStrings(status, vehicleType!!)
                                bindTooltip(alTooltipData.get(nextIndex))
                                alDummyLatLng = AppHelper.AppUtils.interpolatePoints(
                                    alTooltipData.get(prevIndex).getPosition(),
                                    alTooltipData.get(nextIndex).getPosition()
                                )
                                // The running timer is disposed before a new one starts, so only
                                // one subscription moves the marker at a time.
                                disposeSubscription()
                                countSmooth = 0
                                // Each segment between two reported positions is spread over about
                                // 10 seconds. For example, 200 interpolated points give a 50 ms
                                // tick.
                                tickDelay = 10000 / alDummyLatLng.size
                                startTickTimer(tickDelay)
                            } else {
                                Log.d("start", "isStop" + isStop)
                                isStop = true
                                prevIndex = nextIndex
                                nextIndex = nextIndex + 1
                                relayStrings(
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

            override fun d(ex: Throwable) {
                Log.d("start", "ListSize " + ex.message)
            }
        })

    }


    private fun observeTimer() {
        mTimerViewModel.getTimerData().g(this, object : v<Long?> {
            override fun a(counter: Long?) {
                if (counter != null) {
                    if (isNetworkAvailable()) {
                        val vehicleName = vehicleId
                        // The filter text is set only on the first counter value that arrives
                        // while the network is available.
                        if (firstUpdate) {
                            updateFilterText(vehicleName)
                            firstUpdate = false
                        }
                        // The value is reset to null after handling. The null check above then
                        // skips it, so the same counter is not processed twice.
                        mTimerViewModel.getTimerData().m(null)
                    }
                }
            }
        })


        // The timer is started only after the observer is registered, so its first value is
        // observed.
        mTimerViewModel.startTimer(0, 10000)
    }


}
