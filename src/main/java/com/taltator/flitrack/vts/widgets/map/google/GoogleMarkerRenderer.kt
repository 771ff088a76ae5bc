/*
 * Adds one switch to the Google Maps utility library's default cluster renderer: while it is set,
 * every group is drawn as separate markers; otherwise the library's own rule decides.
 */
package com.taltator.flitrack.vts.widgets.map.google

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.taltator.flitrack.vts.widgets.map.MapMarker

/**
 * Draws the vehicles on a Google map, in clusters unless clustering is turned off.
 */
class GoogleMarkerRenderer(
    context: Context,
    googleMap: GoogleMap,
    clusterManager: ClusterManager<MapMarker>
) : DefaultClusterRenderer<MapMarker>(context, googleMap, clusterManager) {
    /**
     * Starts false, so clustering stays on until setClusteringDisabled(true) is called.
     */
    private var clusteringDisabled = false

    fun setClusteringDisabled(disabled: Boolean) {
        clusteringDisabled = disabled
    }

    override fun shouldRenderAsCluster(cluster: Cluster<MapMarker>): Boolean {
        // The switch is checked first; while it is set, the library's rule is never asked.
        return !clusteringDisabled && super.shouldRenderAsCluster(cluster)
    }
}
