/*
 * Creates an osmdroid MapView as the fragment's whole view, hands it to the listener once the view
 * exists, and passes the fragment's resume and pause on to it. onViewCreated reads the listener
 * only once, so setMapListener must be called before the view is created. The preview flag is read
 * from the app's preferences at that same moment.
 */
package com.taltator.flitrack.vts.widgets.map.osm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.taltator.flitrack.vts.extra.AppPreferences
import org.osmdroid.config.Configuration
import org.osmdroid.views.MapView

/**
 * An osmdroid map that tells its listener when it is ready: as the preview map while the preview
 * flag is raised, otherwise as the main map.
 */
class OsmMapFragment : Fragment() {
    private var mapListener: OsmMapListener? = null
    private var mapView: MapView? = null

    fun setMapListener(listener: OsmMapListener) {
        mapListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Puts the package name in osmdroid's user agent for tile requests before the MapView is
        // built.
        Configuration.getInstance().userAgentValue = requireContext().packageName
        return MapView(requireContext()).also { mapView = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view here is the MapView returned by onCreateView, so the cast holds.
        if (AppPreferences.getInstance(requireContext()).isPreviewMap) {
            mapListener?.onOsmPreviewMapReady(view as MapView)
        } else {
            mapListener?.onOsmMapReady(view as MapView)
        }
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // The map is paused before the fragment, the reverse of the order in onResume.
        mapView?.onPause()
        super.onPause()
    }
}
