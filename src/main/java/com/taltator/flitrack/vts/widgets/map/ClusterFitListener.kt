package com.taltator.flitrack.vts.widgets.map

import com.taltator.flitrack.vts.widgets.map.cluster.OsmClusterRenderer
import org.osmdroid.views.MapView

class ClusterFitListener : OsmClusterRenderer.OsmClusterListener {
    override fun onClusterClick(marker: org.osmdroid.views.g.e_2, mapView: MapView, cluster: m.d.b.b.c) {
        // Zoom the map so that every marker of the cluster is visible
        val len = cluster.e()
        val geoPoints = buildList {
            for (i in 0 until len) {
                val item = cluster.b(i)
                add(item.J())
            }
        }
        mapView.U(m.d.g.a.c(geoPoints), true, 100)
    }
}
