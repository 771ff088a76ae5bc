/*
 * Shows one alert on a map screen and surrounds its position with a pulsing three-ring effect.
 * When the map is ready, the alert read from the launching intent supplies the toolbar subtitle, a
 * bitmap marker at its coordinates, the camera position and three text views. The rings are Google
 * Maps Circles or osmdroid Polygons, depending on the application's map provider. Each ring's
 * radius is driven by its own endlessly repeating ValueAnimator, held in fields so that
 * togglePulse and onDestroy can cancel them.
 */
package com.taltator.flitrack.vts.main

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import butterknife.ButterKnife
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.taltator.flitrack.vts.extra.MapProvider
import com.taltator.flitrack.vts.extra.VTSApplication
import com.taltator.flitrack.vts.models.AlertDetailItem
import com.taltator.flitrack.vts.widgets.map.BaseMapActivity
import com.taltator.flitrack.vts.widgets.map.MapHelper
import com.taltator.mytrack.vts.R
import org.osmdroid.views.overlay.Polygon

class AlertMap : BaseMapActivity() {

    //pulse circles (Google Maps)
    private var circleOne: Circle?=null
    private var circleTwo:Circle?=null
    private var circleThree:Circle?=null
    //pulse circles (OSM)
    private var polygonOne: Polygon?=null
    private var polygonTwo:Polygon?=null
    private var polygonThree:Polygon?=null
    //pulse ring animators
    private var threeRingAnimator: ValueAnimator? = null
    /**
     * All three stay null until togglePulse's Google or OSM branch assigns them, and togglePulse
     * takes any non-null one to mean a pulse is already running.
     */
    private var twoRingAnimator: ValueAnimator? = null
    private var oneRingAnimator: ValueAnimator? = null

    override fun getPreviewLayoutResId(): Int {
        return -1
    }

    override fun getMapLayoutResId(): Int {
        return R.id.mapContainer
    }

    /**
     * The cast throws if the "data" extra is missing or is not an AlertDetailItem, so the
     * launching intent must always carry one under that key.
     */
    override fun onMapInitialized() {
        //get Data
        val data = intent.getSerializableExtra("data") as AlertDetailItem
        setSubtitle(data.vehicle_number)
        //add alert marker
        val markerTitle = "${data.connected_entity}\t-\t${data.ignition_type}"
        // The non-null assertion throws if the drawable cannot be loaded.
        val statusMarker = ContextCompat.getDrawable(this.context, R.drawable.alert_location)!!

        // The drawable is rasterized at its intrinsic size because addImageMarker takes a bitmap
        // rather than a drawable.
        val bitmap = Bitmap.createBitmap(
            statusMarker.intrinsicWidth,
            statusMarker.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // A drawable draws into its bounds, so they must cover the whole canvas before draw is
        // called.
        statusMarker.setBounds(0, 0, canvas.width, canvas.height)
        statusMarker.draw(canvas)
        // The 0.5f anchors put the image's centre, not its corner, on the alert position.
        addImageMarker(LatLng(data.LAT, data.LON),bitmap,0.5f,0.5f,0f)
        zoomToLocation(LatLng(data.LAT, data.LON))
        //fill alert description
        findViewById<AppCompatTextView>(R.id.tvAlertTypeAndLocation).text = markerTitle
        findViewById<AppCompatTextView>(R.id.tvAlertDateTime).text = data.alert_datetime
        findViewById<AppCompatTextView>(R.id.tvAlertLocation).text = data.location
        // The pulse starts last, around the same point the marker and camera use.
        togglePulse(LatLng(data.LAT, data.LON))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stooppage_map)
        // Binding must follow setContentView, because the views it looks up exist only after the
        // layout is inflated.
        ButterKnife.bind(this)
        setupToolbar()
        enableHomeButton()
        MapHelper.setStatusBarTransparent(this)
    }
    override fun onDestroy() {
        // The rings repeat endlessly, so all three stop with the screen.
        threeRingAnimator?.cancel()
        twoRingAnimator?.cancel()
        oneRingAnimator?.cancel()
        super.onDestroy()
    }

    //pulse effect
    private fun togglePulse(markerLatLng:LatLng){
        //Cancel an ongoing animation, otherwise start the three rings
        val ringAnimator = threeRingAnimator ?: twoRingAnimator ?: oneRingAnimator
        // Only the first non-null animator in the chain is cancelled, and the field keeps its
        // reference.
        if (ringAnimator != null) {
            ringAnimator.cancel()
        } else {
            // It is declared without a value; Kotlin accepts the use at the end because the else
            // branch returns and both map branches assign it.
            val animatedValueListener: ValueAnimator.AnimatorUpdateListener
            when (VTSApplication.getInstance().getMapProvider()) {
                MapProvider.MAP_PROVIDER_GOOGLE -> {
                    // On the first call the circles are still null, so these calls do nothing;
                    // each circle is then created by its animator's first update.
                    circleThree?.setCenter(markerLatLng)
                    circleTwo?.setCenter(markerLatLng)
                    circleOne?.setCenter(markerLatLng)
                    // Ring three grows from 0 to 270 over each 2000 ms cycle, then snaps back to 0
                    // and grows again.
                    threeRingAnimator = startRepeatingAnimator(270f,
                        object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                                // On Google Maps the circle is created once and then only resized
                                // on every frame.
                                if (circleThree != null) {
                                    circleThree?.radius = (valueAnimator.animatedValue as Float).toDouble()
                                } else {
                                    // The result of addCircle is cast to Circle here and to
                                    // Polygon in the OSM branch, so its return type must match the
                                    // active provider or the cast throws.
                                    circleThree = addCircle(
                                        (valueAnimator.animatedValue as Float).toDouble(),
                                        markerLatLng,
                                        R.color.colorThreeMapPulseEffect,
                                        R.color.colorThreeMapPulseEffect,
                                        0.5f
                                    ) as Circle
                                }
                            }
                        })
                    // Ring two reaches 180 in the same 2000 ms, so it grows more slowly than ring
                    // three, and the rings spread apart as they expand.
                    twoRingAnimator = startRepeatingAnimator(180f,object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                                if (circleTwo != null) {
                                    circleTwo?.radius = (valueAnimator.animatedValue as Float).toDouble()
                                } else {
                                    circleTwo = addCircle(
                                        (valueAnimator.animatedValue as Float).toDouble(),
                                        markerLatLng,
                                        R.color.colorTwoMapPulseEffect,
                                        R.color.colorTwoMapPulseEffect,
                                        0.5f
                                    )as Circle
                                }
                            }
                        })
                    // Ring one's listener is only built here; its animator is started after the
                    // when, shared by both providers.
                    animatedValueListener = object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                            if (circleOne != null) {
                                circleOne?.radius = (valueAnimator.animatedValue as Float).toDouble()
                            } else {
                                circleOne = addCircle(
                                    (valueAnimator.animatedValue as Float).toDouble(),
                                    markerLatLng,
                                    R.color.colorOneMapPulseEffect,
                                    R.color.colorOneMapPulseEffect,
                                    0.5f
                                ) as Circle
                            }
                        }
                    }
                }
                MapProvider.MAP_PROVIDER_OSM -> {
                    // No setCenter step is needed for OSM, since each frame builds a new polygon
                    // at markerLatLng.
                    threeRingAnimator = startRepeatingAnimator(270f,
                        object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                                // An osmdroid polygon is not resized here; the previous one is
                                // removed and a new one at the current radius replaces it, so old
                                // rings never pile up on the map.
                                if (polygonThree != null) {
                                    removeShape(polygonThree!!)
                                }
                                polygonThree = addCircle(
                                    (valueAnimator.animatedValue as Float).toDouble(),
                                    markerLatLng,
                                    R.color.colorThreeMapPulseEffect,
                                    R.color.colorThreeMapPulseEffect,
                                    alpha = 0.5f
                                )as Polygon
                            }
                        })
                    twoRingAnimator = startRepeatingAnimator(180f,object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                                if (polygonTwo != null) {
                                    removeShape(polygonTwo!!)
                                }
                                polygonTwo = addCircle(
                                    (valueAnimator.animatedValue as Float).toDouble(),
                                    markerLatLng,
                                    R.color.colorTwoMapPulseEffect,
                                    R.color.colorTwoMapPulseEffect,
                                    alpha = 0.5f
                                )as Polygon
                            }
                        })
                    animatedValueListener = object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                            if (polygonOne != null) {
                                removeShape(polygonOne!!)
                            }
                            polygonOne = addCircle(
                                (valueAnimator.animatedValue as Float).toDouble(),
                                markerLatLng,
                                R.color.colorOneMapPulseEffect,
                                R.color.colorOneMapPulseEffect,
                                alpha = 0.5f
                            )as Polygon
                        }
                    }
                }
                else -> return
            }
            // With maxima of 90, 180 and 270 and a shared 2000 ms duration, all three rings start
            // at zero together and return to zero together.
            oneRingAnimator =
                startRepeatingAnimator(90f, animatedValueListener)
        }
    }
    //Start an endlessly repeating animator from 0 to maxRadius
    private fun startRepeatingAnimator(
        maxRadius: Float,
        animatorUpdateListener: ValueAnimator.AnimatorUpdateListener
    ): ValueAnimator {
        val circleRingAnimator =
            ValueAnimator.ofFloat(0f, maxRadius)
        // One growth cycle lasts 2000 ms; radius speed therefore scales with maxRadius.
        circleRingAnimator.duration = 2000
        circleRingAnimator.addUpdateListener(animatorUpdateListener)
        // INFINITE means the animator never ends on its own, which is why onDestroy must cancel
        // each one.
        circleRingAnimator.repeatCount = ValueAnimator.INFINITE
        // RESTART jumps back to 0 after each cycle instead of shrinking the ring in reverse.
        circleRingAnimator.repeatMode =
            ValueAnimator.RESTART
        // The animator is already running when returned, so callers only store it for later
        // cancellation.
        circleRingAnimator.start()
        return circleRingAnimator
    }
}
