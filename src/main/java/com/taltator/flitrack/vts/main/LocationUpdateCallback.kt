package com.taltator.flitrack.vts.main

import com.google.android.gms.maps.model.LatLng

/**
 * Told the user's own position on the single-vehicle screen: while the screen follows the
 * vehicle, the camera stays on the vehicle as the user moves.
 */
class LocationUpdateCallback(private val activity: SingleVehicleActivity) : (LatLng) -> Unit {
    override fun invoke(location: LatLng) {
        // The user's position itself is not used. Each update only re-centres the camera on the
        // vehicle while tracking is on.
        if (activity.isTracking) activity.centerOnVehicle()
    }
}
