/*
 * Holds one marker's coordinates and vehicle details; the clustering library reads its position as
 * a LatLng built anew from lat and lon on each call, its title from vehicleNumber, and gets no
 * snippet.
 */
package com.taltator.flitrack.vts.widgets.map

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import java.io.Serializable

/**
 * A vehicle or place on the map, as the clusterers take it.
 */
open class MapMarker : ClusterItem, Serializable {
    /**
     * Both coordinates start at 0.0, so a marker whose position is never set sits at latitude 0,
     * longitude 0.
     */
    var lat: Double = 0.0
    var lon: Double = 0.0
    var angle: Float = 0f
    var vehicleType: String = ""
    var vehicleStatus: String = ""
    var vehicleNumber: String = ""
    var type: Int = 0
    var vehicleId: Int = 0

    override fun getPosition(): LatLng = LatLng(lat, lon)

    override fun getTitle(): String = vehicleNumber

    override fun getSnippet(): String? = null
}
