/*
 * Lets osmdroid bonuspack's radius clusterer build each cluster marker as usual, then hooks that
 * marker so a tap reaches the listener given to setClusterListener, along with the marker, the map
 * and the cluster.
 */
package com.taltator.flitrack.vts.widgets.map.osm

import android.content.Context
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer
import org.osmdroid.bonuspack.clustering.StaticCluster
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Groups the vehicles on an osmdroid map; a tap on a group goes to the cluster listener.
 */
class OsmClusterRenderer(context: Context) : RadiusMarkerClusterer(context) {
    private var clusterListener: OsmClusterListener? = null

    interface OsmClusterListener {
        fun onClusterClick(marker: Marker, mapView: MapView, cluster: StaticCluster)
    }

    fun setClusterListener(listener: OsmClusterListener) {
        clusterListener = listener
    }

    override fun buildClusterMarker(cluster: StaticCluster, mapView: MapView): Marker {
        val marker = super.buildClusterMarker(cluster, mapView)
        // Returning true marks the tap as handled, so the marker's default tap handling does not
        // run; with no listener set, the tap is still consumed and nothing else happens.
        marker.setOnMarkerClickListener { clicked, view ->
            clusterListener?.onClusterClick(clicked, view, cluster)
            true
        }
        return marker
    }
}
