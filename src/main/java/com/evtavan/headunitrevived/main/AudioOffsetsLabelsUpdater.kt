/*
 * Returns a closure that refreshes three percentage labels from their seek bars whenever it is
 * invoked.
 */
package com.evtavan.headunitrevived.main

import android.widget.SeekBar
import android.widget.TextView

/**
 * Each label shows progress times two, so progress 25 displays as 50%.
 */
internal fun audioOffsetsLabelsUpdater(
    textMedia: TextView,
    seekMedia: SeekBar,
    textAssistant: TextView,
    seekAssistant: SeekBar,
    textNavigation: TextView,
    seekNavigation: SeekBar
): () -> Unit = {
        textMedia.text = "${seekMedia.progress * 2}%"
        textAssistant.text = "${seekAssistant.progress * 2}%"
        textNavigation.text = "${seekNavigation.progress * 2}%"
    }
