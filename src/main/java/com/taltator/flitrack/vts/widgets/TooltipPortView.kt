package com.taltator.flitrack.vts.widgets

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

/** One port of a vehicle's tooltip: its name and reading, the reading green when the port is on. */
class TooltipPortView(context: Context) : LinearLayout(context) {
    private val nameText = TextView(context)
    private val valueText = TextView(context)

    init {
        // Name above reading.
        orientation = VERTICAL
        addView(nameText)
        addView(valueText)
    }

    fun setPortData(name: String, value: String, isOn: Boolean) {
        nameText.text = name
        valueText.text = value
        // A fully opaque dark green when on, dark grey when off.
        valueText.setTextColor(if (isOn) Color.rgb(0x2E, 0x7D, 0x32) else Color.DKGRAY)
    }
}
