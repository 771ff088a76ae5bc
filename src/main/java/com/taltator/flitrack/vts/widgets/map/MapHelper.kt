package com.taltator.flitrack.vts.widgets.map

import com.google.android.gms.maps.model.LatLng

/**
 * The map operations that the map screens share, for either map provider.
 */
interface MapHelper {
    fun initMap(refresh: Boolean = false, isPreview: Boolean = false)

    fun addMarker(latLng: LatLng, image: Int, anchorU: Float, anchorV: Float, rotation: Float): Any

    fun addDirectionArrow(prevLatLag: LatLng, nextLatLag: LatLng, height: Int, width: Int): Any

    fun addPolyline(color: Int, width: Int, data: ArrayList<LatLng>): Any

    fun animateToLocation(latLng: LatLng, zoom: Double)
}
