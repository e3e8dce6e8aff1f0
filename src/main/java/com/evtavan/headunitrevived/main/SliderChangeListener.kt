/*
 * Keeps a label in step with a slider by passing each progress value through the given formatter.
 * It updates on user and code changes alike, and touch events are ignored.
 */
package com.evtavan.headunitrevived.main

import android.widget.SeekBar
import android.widget.TextView

class SliderChangeListener(private val label: TextView, private val formatValue: (Int) -> String) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        label.text = formatValue(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
