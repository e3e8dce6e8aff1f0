/*
 * Builds a runnable that reposts itself and reads and decrements a counter shared with the caller,
 * then restores the button's text and enables it.
 */
package com.evtavan.headunitrevived.main

import android.os.Handler
import android.widget.Button
import kotlin.jvm.internal.Ref

// Counts down once per second on the button, then enables it
internal fun countdownRunnable(
    remaining: Ref.IntRef,
    positiveButton: Button,
    baseText: String,
    handler: Handler
): Runnable = object : Runnable {
    override fun run() {
        if (remaining.element > 0) {
            positiveButton.text = "$baseText (${remaining.element}s)"
            // Decrementing after display means a start of 3 shows 3s, 2s, 1s, then enables.
            remaining.element--
            handler.postDelayed(this, 1000)
        } else {
            // No further post is made here, so the loop ends.
            positiveButton.text = baseText
            positiveButton.isEnabled = true
            positiveButton.alpha = 1.0f
        }
    }
}
