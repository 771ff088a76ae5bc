package com.taltator.flitrack.vts.models

/**
 * The vehicles of the live map counted by status.
 */
class LiveTrackingObjectStatusFilterItem {
    var running: Int = 0
    var stop: Int = 0
    var idle: Int = 0
    var inactive: Int = 0
    var nodata: Int = 0
    /**
     * total is its own field, not the sum of the others, so it can differ from that sum.
     */
    var total: Int = 0

    /** The count of a status as the dropdown names it; "All" is the total. */
    fun getVehicleCountByStatus(status: String): String {
        // Kotlin's lowercase() uses the root locale, so "Idle" still matches under any device
        // language. "All" and any unknown status fall to total.
        return when (status.lowercase()) {
            "running" -> running
            "stop" -> stop
            "idle" -> idle
            "inactive" -> inactive
            "nodata" -> nodata
            else -> total
        }.toString()
    }
}
