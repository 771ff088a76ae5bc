package com.taltator.flitrack.vts.widgets.map.osm

import org.osmdroid.views.MapView

/**
 * Told when an osmdroid map, main or preview, is ready.
 */
interface OsmMapListener {
    fun onOsmMapReady(mapView: MapView)

    /**
     * Given in place of onOsmMapReady while the preview flag is raised.
     */
    fun onOsmPreviewMapReady(mapView: MapView)
}
