package com.taltator.flitrack.vts.widgets.map

import android.app.Activity
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.taltator.mytrack.vts.R
import org.osmdroid.config.Configuration

/**
 * The map operations that the map screens share, for either map provider.
 */
interface MapHelper {
    fun initMap(refresh: Boolean = false, isPreview: Boolean = false)

    /**
     * Returns Any because the Google and osmdroid markers share no common type. The caller keeps
     * the object for the provider it uses.
     */
    fun addMarker(latLng: LatLng, image: Int, anchorU: Float, anchorV: Float, rotation: Float): Any

    fun addDirectionArrow(prevLatLag: LatLng, nextLatLag: LatLng, height: Int, width: Int): Any

    /**
     * color is a resolved ARGB value, not a resource id; createPolyline resolves
     * R.color.colorPrimary before the call.
     */
    fun addPolyline(color: Int, width: Int, data: ArrayList<LatLng>): Any

    fun animateToLocation(latLng: LatLng, zoom: Double)

    companion object {
        /** Sets up osmdroid for the screen before its map is made: tiles are fetched under the app's name. */
        fun applyMapSettings(activity: Activity) {
            // osmdroid sends this value as the User-Agent of its tile requests. It must be set
            // before the MapView is built, which is why setup() comes first on a map screen.
            Configuration.getInstance().userAgentValue = activity.packageName
        }

        /** Lets the map show through the status bar. */
        fun setStatusBarTransparent(activity: Activity) {
            activity.window.statusBarColor = Color.TRANSPARENT
        }

        /** Readies the screen for its map: osmdroid's settings, and a see-through status bar if asked. */
        fun setup(activity: Activity, transparentStatusBar: Boolean) {
            applyMapSettings(activity)
            // osmdroid's settings are always applied. The status bar is changed only when asked.
            if (transparentStatusBar) setStatusBarTransparent(activity)
        }

        /** Shows or hides the map's zoom buttons. */
        fun updateMapControls(activity: BaseMapActivity, hasZoom: Boolean) {
            activity.setZoomControlsEnabled(hasZoom)
        }

        /** Draws one step of a vehicle's route, from one point to the next. */
        fun createPolyline(activity: BaseMapActivity, from: LatLng, to: LatLng): Any =
            createPolyline(activity, arrayListOf(from, to))

        /** Draws a vehicle's route through the points. */
        fun createPolyline(activity: BaseMapActivity, points: List<LatLng>): Any =
            activity.addPolyline(ContextCompat.getColor(activity, R.color.colorPrimary), 6, ArrayList(points))

        /** Zooms the screen's map in on a marker's position. */
        fun zoomToMarker(activity: BaseMapActivity, position: LatLng) {
            // Every marker gets the same fixed zoom. It is a Double, so a fractional level is kept
            // as it is.
            activity.zoomToPosition(position, 18.6)
        }
    }
}
