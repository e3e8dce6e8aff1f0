/*
 * Seek bar listener that calls the supplied refresh closure on every progress change, whether the
 * change comes from the user or from code.
 */
package com.evtavan.headunitrevived.main

import android.widget.SeekBar

class AudioOffsetsSeekListener(private val updateLabels: () -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        updateLabels()
    }

    /**
     * Touch tracking is ignored.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
