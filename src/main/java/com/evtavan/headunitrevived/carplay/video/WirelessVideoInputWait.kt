/*
 * Decides, on each call to next, whether a wait for wireless video input should poll again or
 * stop. A decision of Cancelled or Expired is kept and returned by every later call. Each poll
 * timeout is the smallest of the 15 ms probe, the time left of the 125 ms wait and the time left
 * before the frame reaches the 140 ms age limit.
 */
package com.evtavan.headunitrevived.carplay.video

internal class WirelessVideoInputWait(
    private val startUs: Long,
    receivedTimeUs: Long
) {
    /**
     * A received time of zero counts as arriving at startUs.
     */
    private val arrivalUs = if (receivedTimeUs == 0L) startUs else receivedTimeUs
    /**
     * Negative times, or an arrival later than startUs, expire the wait before the first call to
     * next.
     */
    private var terminal: Decision? =
        if (startUs < 0L || receivedTimeUs < 0L || receivedTimeUs > startUs) {
            Decision.Expired
        } else {
            null
        }
    private var lastNowUs = startUs

    fun next(nowUs: Long, isCurrent: Boolean): Decision {
        if (!isCurrent) terminal = Decision.Cancelled
        terminal?.let { return it }

        // A clock that runs backwards expires the wait.
        if (nowUs < startUs || nowUs < lastNowUs) return expire()
        lastNowUs = nowUs

        val waitRemaining = MAX_WAIT_US - (nowUs - startUs)
        val ageRemaining = MAX_FRAME_AGE_US - (nowUs - arrivalUs)
        if (waitRemaining <= 0L || ageRemaining <= 0L) return expire()

        // Example: start 1_000_000, arrival 990_000, now 1_110_000 leaves 15_000 of wait and
        // 20_000 of age, so Poll(15_000); at 1_120_000 this gives Poll(5_000).
        return Decision.Poll(
            minOf(PROBE_US, waitRemaining, ageRemaining)
        )
    }

    private fun expire(): Decision {
        terminal = Decision.Expired
        return Decision.Expired
    }

    sealed class Decision {
        data class Poll(val timeoutUs: Long) : Decision()
        object Cancelled : Decision()
        object Expired : Decision()
    }

    companion object {
        const val MAX_FRAME_AGE_US = 140_000L
        const val MAX_WAIT_US = 125_000L
        const val PROBE_US = 15_000L
    }
}
