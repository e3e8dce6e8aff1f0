/*
 * Holds a one-way state machine that moves from WAITING to either RECORDED or EXPIRED. Every
 * public call first advances a monotonic clock and checks expiry, so a late call always expires
 * the budget before it can record or progress.
 */
package com.evtavan.headunitrevived.carplay.wireless

/**
 * Time budget for turning an accepted RTSP connection into a RECORD
 * transition. Protocol progress extends the deadline, but only up to a
 * fixed hard limit.
 */
class WirelessCarPlayStartupBudget(val acceptedAtMs: Long) {
    enum class Progress {
        PAIR_VERIFIED,
        AUTH_SETUP_ACCEPTED,
        SESSION_SETUP_ACCEPTED,
    }

    private enum class State { WAITING, RECORDED, EXPIRED }

    private var state = State.WAITING
    /**
     * Only moves forward, so a timestamp earlier than one already seen is treated as the latest
     * one.
     */
    private var observedAtMs = acceptedAtMs
    /**
     * Each stage extends the deadline once; a repeated stage returns false and leaves the deadline
     * unchanged.
     */
    private val completedStages = linkedSetOf<Progress>()
    val hardDeadlineMs = addSaturated(acceptedAtMs, HARD_LIMIT_MS)
    /**
     * For example, accepting at 1000 gives a first deadline of 61000 and a hard deadline of
     * 181000.
     */
    var deadlineMs = minOf(addSaturated(acceptedAtMs, GRACE_MS), hardDeadlineMs)
        private set
    var lastProgress: Progress? = null
        private set
    var timeoutDescription: String? = null
        private set

    init {
        require(acceptedAtMs >= 0L) { "The acceptance clock must be nonnegative" }
    }

    val isWaiting: Boolean get() = state == State.WAITING
    val hasRecorded: Boolean get() = state == State.RECORDED
    val isExpired: Boolean get() = state == State.EXPIRED

    /**
     * Sets the deadline to now + 60 s, capped at the hard limit. For example, progress at 150000
     * after accepting at 0 gives min(210000, 180000) = 180000.
     */
    fun progress(stage: Progress, nowMs: Long): Boolean {
        val now = observe(nowMs)
        expireAt(now)
        if (!isWaiting || !completedStages.add(stage)) return false
        lastProgress = stage
        deadlineMs = minOf(addSaturated(now, GRACE_MS), hardDeadlineMs)
        return true
    }

    /**
     * Returns true again if already recorded. A call at exactly the deadline expires first, so it
     * fails.
     */
    fun tryRecord(nowMs: Long): Boolean {
        val now = observe(nowMs)
        expireAt(now)
        if (isExpired) return false
        state = State.RECORDED
        return true
    }

    /**
     * Returns true only on the call that performs the transition to EXPIRED.
     */
    fun expireIfDue(nowMs: Long): Boolean = expireAt(observe(nowMs))

    private fun observe(nowMs: Long): Long {
        require(nowMs >= 0L) { "The startup clock must be nonnegative" }
        observedAtMs = maxOf(observedAtMs, nowMs)
        return observedAtMs
    }

    private fun expireAt(nowMs: Long): Boolean {
        if (!isWaiting || nowMs < deadlineMs) return false
        state = State.EXPIRED
        timeoutDescription = "Wireless CarPlay startup timed out before RECORD; " +
            "milestone=${lastProgress?.name ?: "RTSP_ACCEPTED"}; " +
            "elapsed=${nowMs - acceptedAtMs}ms; " +
            "deadline=${deadlineMs - acceptedAtMs}ms; " +
            "hardLimit=${HARD_LIMIT_MS}ms"
        return true
    }

    companion object {
        const val GRACE_MS = 60_000L
        const val HARD_LIMIT_MS = 180_000L

        /**
         * Clamps to Long.MAX_VALUE so that large clock values cannot wrap to a negative deadline.
         */
        private fun addSaturated(value: Long, increment: Long): Long =
            if (value <= Long.MAX_VALUE - increment) value + increment else Long.MAX_VALUE
    }
}
