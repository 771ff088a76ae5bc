package com.taltator.flitrack.vts.widgets.map

import android.view.View
import com.google.android.gms.maps.c
import com.google.android.gms.maps.model.h_2

internal class MarkerInfoWindowAdapter(private val infoView: View) : c.b {
    override fun c(marker: h_2?): View {
        return infoView
    }

    override fun a(marker: h_2?): View? {
        return null
    }
}
