package com.taltator.flitrack.vts.widgets.map

import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

internal class MarkerInfoViewAdapter(private val infoView: View) : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View {
        return infoView
    }

    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
