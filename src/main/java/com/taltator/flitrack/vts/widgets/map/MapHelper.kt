package com.taltator.flitrack.vts.widgets.map

import android.app.Activity
import android.graphics.Color
import com.google.android.gms.maps.model.LatLng
import org.osmdroid.config.Configuration

/**
 * The map operations that the map screens share, for either map provider.
 */
interface MapHelper {
    fun initMap(refresh: Boolean = false, isPreview: Boolean = false)

    fun addMarker(latLng: LatLng, image: Int, anchorU: Float, anchorV: Float, rotation: Float): Any

    fun addDirectionArrow(prevLatLag: LatLng, nextLatLag: LatLng, height: Int, width: Int): Any

    fun addPolyline(color: Int, width: Int, data: ArrayList<LatLng>): Any

    fun animateToLocation(latLng: LatLng, zoom: Double)

    companion object {
        /** Sets up osmdroid for the screen before its map is made: tiles are fetched under the app's name. */
        fun applyMapSettings(activity: Activity) {
            Configuration.getInstance().userAgentValue = activity.packageName
        }

        /** Lets the map show through the status bar. */
        fun setStatusBarTransparent(activity: Activity) {
            activity.window.statusBarColor = Color.TRANSPARENT
        }

        /** Zooms the screen's map in on a marker's position. */
        fun zoomToMarker(activity: BaseMapActivity, position: LatLng) {
            activity.zoomToPosition(position, 18.6)
        }
    }
}
