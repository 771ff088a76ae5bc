package com.taltator.flitrack.vts.widgets.map.google

import android.os.Bundle
import android.view.View
import com.google.android.gms.maps.SupportMapFragment
import com.taltator.flitrack.vts.extra.AppPreferences

/**
 * A Google map that tells its listener when it is ready: as the preview map while the preview
 * flag is raised, otherwise as the main map.
 */
class GoogleMapFragment : SupportMapFragment() {
    private var mapListener: GoogleMapListener? = null

    fun setMapListener(listener: GoogleMapListener) {
        mapListener = listener
    }

    fun setOnMapLoadedCallback(callback: () -> Unit) {
        // A Google map keeps a single loaded callback, so a later call replaces an earlier one.
        getMapAsync { it.setOnMapLoadedCallback { callback() } }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The preview flag is read once, when the view is made. Changing it later does not reroute
        // this map.
        val preview = AppPreferences.getInstance(requireContext()).isPreviewMap
        // mapListener is read when the map is ready. A listener set before then is told; with
        // none, nothing is called and nothing retries.
        getMapAsync { map ->
            if (preview) mapListener?.onGooglePreviewMapReady(map) else mapListener?.onGoogleMapReady(map)
        }
    }
}
