/*
 * Keeps a label showing the slider position as lux text, so progress 40 reads "40 Lux". It updates
 * on user and programmatic changes alike, and touch start and stop do nothing.
 */
package com.evtavan.headunitrevived.main

import android.widget.SeekBar
import android.widget.TextView

class LuxSliderChangeListener(private val label: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        label.text = "$progress Lux"
    }

    override fun onStartTrackingTouch(sb: SeekBar) {}

    override fun onStopTrackingTouch(sb: SeekBar) {
    }
}
