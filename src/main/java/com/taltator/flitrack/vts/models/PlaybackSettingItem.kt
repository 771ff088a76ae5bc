package com.taltator.flitrack.vts.models

/**
 * The playback settings that a user edits: which stops, idles, alerts and points the playback
 * shows, and its speed.
 */
data class PlaybackSettingItem(
    var showStoppage: Boolean = false,
    var stoppage: Int = 0,
    var applySpeed: Boolean = false,
    var speed: Int = 0,
    var speedType: String = "",
    var showAlert: Boolean = false,
    var showIdle: Boolean = false,
    var idle: Int = 0,
    var showInactive: Boolean = false,
    var showRoute: Boolean = false,
    var showdatapoints: Boolean = false
)
