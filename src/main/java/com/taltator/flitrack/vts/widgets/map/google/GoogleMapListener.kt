package com.taltator.flitrack.vts.widgets.map.google

import com.google.android.gms.maps.GoogleMap

/**
 * Told when a Google map, main or preview, is ready.
 */
interface GoogleMapListener {
    fun onGoogleMapReady(googleMap: GoogleMap)

    /**
     * Called instead of onGoogleMapReady while the preview flag is raised. Each map gets only one
     * of the two.
     */
    fun onGooglePreviewMapReady(googlePreviewMap: GoogleMap)
}
