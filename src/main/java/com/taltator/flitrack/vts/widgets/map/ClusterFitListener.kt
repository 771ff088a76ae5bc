/*
 * Handles a click on a map cluster marker by zooming the osmdroid map to the bounds of every
 * position in that cluster.
 */
package com.taltator.flitrack.vts.widgets.map

import com.taltator.flitrack.vts.widgets.map.osm.OsmClusterRenderer
import org.osmdroid.bonuspack.clustering.StaticCluster
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class ClusterFitListener : OsmClusterRenderer.OsmClusterListener {
    override fun onClusterClick(marker: Marker, mapView: MapView, cluster: StaticCluster) {
        // Zoom the map so that every marker of the cluster is visible
        val len = cluster.size
        val geoPoints = buildList {
            for (i in 0 until len) {
                val item = cluster.getItem(i)
                add(item.position)
            }
        }
        // The map animates to the box and leaves a 100-pixel border, so markers at the edges are
        // not clipped.
        mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(geoPoints), true, 100)
    }
}
