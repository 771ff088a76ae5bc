package com.taltator.flitrack.vts.models

import com.taltator.flitrack.vts.widgets.map.MapMarker

/**
 * A vehicle of the live tracking reply: its position, heading, status and number.
 */
class LiveTrackingItem : MapMarker()
