/*
 * Decides when automatic wireless CarPlay launch attempts may start, using a monotonic clock and a
 * mutable state machine shared by every synchronized method. A wake passed to onWake may grant a
 * cycle. next then checks a Snapshot of device conditions and either returns a wait reason or
 * issues a fresh token. The caller reports on that token through markConnected and finish, and
 * finish either arms a delayed retry or parks the cycle. Calls must follow the order onWake, next,
 * optional markConnected, then finish with the same token.
 */
package com.evtavan.headunitrevived.carplay.wirelesslab

/**
 * Pure coordinator for automatic CarPlay launches.
 *
 * A wake entitles exactly one two-attempt cycle. The scheduler never invents
 * further attempts: a second failure parks the gate until the next wake.
 */
internal class WirelessCarPlayAutoLaunchPolicy {
    enum class Wake {
        USER_ENABLE,
        USER_RETRY,
        BOOT,
        IGNITION,
        SCREEN_ON,
        BLUETOOTH_READY,
        BONDED_PHONE_CONNECTED
    }

    enum class Outcome {
        FAILED,
        COMPLETED,
        DENIED
    }

    enum class WaitReason {
        DISABLED,
        PAUSED,
        SETUP_REQUIRED,
        LOCKED,
        ASLEEP,
        PERMISSION_REQUIRED,
        BLUETOOTH_OFF,
        LICENSE_REQUIRED,
        PHONE_DISCONNECTED,
        OTHER_SESSION,
        LAB_BUSY,
        WAITING_INTERNET,
        RADIO_SETTLING,
        IN_FLIGHT,
        WAITING_WAKE,
        RETRY_COOLDOWN,
        TOKEN_EXHAUSTED
    }

    sealed class Decision {
        data class Wait(val reason: WaitReason) : Decision()
        data class PreflightLicense(val token: Long) : Decision()
        data class Start(val token: Long) : Decision()
    }

    data class Snapshot(
        val enabled: Boolean,
        val configured: Boolean,
        val unlocked: Boolean,
        val awake: Boolean,
        val permissionsReady: Boolean,
        val bluetoothEnabled: Boolean,
        val licenseAllowed: Boolean,
        val licenseRefreshEligible: Boolean,
        val classicPhoneConnected: Boolean,
        val otherProjectionBusy: Boolean,
        val labBusy: Boolean,
        val directInternetReady: Boolean,
        val directInternetBootstrapPossible: Boolean,
        val radioSettling: Boolean
    )

    private var paused = false
    private var cyclePending = false
    private var startsInCycle = 0
    private var nextStartAtMs: Long? = null
    private var activeToken: Long? = null
    private var connected = false
    private var lastToken: Long = 0L
    private var lastAutomaticWakeAtMs: Long? = null
    private var lastCycleBoundaryAtMs: Long? = null
    private var observedNowMs: Long = 0L

    @Synchronized
    fun isInFlight(): Boolean = activeToken != null

    @Synchronized
    fun getCurrentToken(): Long? = activeToken

    @Synchronized
    fun onWake(wake: Wake, nowMs: Long): Boolean {
        // observeNow clamps the clock to the largest time seen so far, so the comparison below
        // catches wakes older than that.
        val monotonicNow = observeNow(nowMs)
        // A wake stamped earlier than an already observed time is stale.
        if (nowMs < monotonicNow) return false
        // Explicit user wakes clear the pause even while an attempt is in flight, but they grant
        // no cycle until the token is finished.
        val explicit = wake == Wake.USER_ENABLE || wake == Wake.USER_RETRY
        if (explicit) {
            paused = false
        }
        if (activeToken != null) {
            return false
        }
        // User wakes skip the debounce, replace any pending cycle and reset the start count.
        if (explicit) {
            grantCycle(monotonicNow)
            return true
        }
        if (paused || cyclePending) {
            return false
        }
        // BLUETOOTH_READY is not in this list, so it never grants a cycle here.
        val automaticWake = wake == Wake.BOOT ||
            wake == Wake.IGNITION ||
            wake == Wake.SCREEN_ON ||
            wake == Wake.BONDED_PHONE_CONNECTED
        if (!automaticWake) {
            return false
        }
        // Example: the last boundary is at 100000 and a wake arrives at 120000. The gap of 20000
        // is under 30000, so the wake is rejected. That wake still updates lastAutomaticWakeAtMs,
        // so another wake at 140000 is also rejected.
        val previousTrigger = listOfNotNull(lastAutomaticWakeAtMs, lastCycleBoundaryAtMs).maxOrNull()
        lastAutomaticWakeAtMs = monotonicNow
        if (previousTrigger != null && monotonicNow - previousTrigger < WAKE_DEBOUNCE_MS) {
            return false
        }
        grantCycle(monotonicNow)
        return true
    }

    @Synchronized
    fun next(snapshot: Snapshot, nowMs: Long): Decision {
        val monotonicNow = observeNow(nowMs)
        // The first matching condition wins, so environment problems are reported before
        // licensing, and cycle and cooldown state are checked last.
        val wait = when {
            !snapshot.enabled -> WaitReason.DISABLED
            paused -> WaitReason.PAUSED
            activeToken != null -> WaitReason.IN_FLIGHT
            !snapshot.configured -> WaitReason.SETUP_REQUIRED
            !snapshot.unlocked -> WaitReason.LOCKED
            !snapshot.awake -> WaitReason.ASLEEP
            !snapshot.permissionsReady -> WaitReason.PERMISSION_REQUIRED
            !snapshot.bluetoothEnabled -> WaitReason.BLUETOOTH_OFF
            !snapshot.classicPhoneConnected -> WaitReason.PHONE_DISCONNECTED
            snapshot.otherProjectionBusy -> WaitReason.OTHER_SESSION
            snapshot.labBusy -> WaitReason.LAB_BUSY
            !snapshot.directInternetBootstrapPossible -> WaitReason.WAITING_INTERNET
            snapshot.radioSettling -> WaitReason.RADIO_SETTLING
            // This waits only when the license is neither allowed nor refreshable.
            !snapshot.licenseAllowed && !snapshot.licenseRefreshEligible -> WaitReason.LICENSE_REQUIRED
            !cyclePending -> WaitReason.WAITING_WAKE
            // A pending cycle with a null start time counts as cooldown. Example: a failure
            // finished at 50000 sets the next start to 80000, so a call at 79999 waits.
            nextStartAtMs?.let { monotonicNow < it } ?: true -> WaitReason.RETRY_COOLDOWN
            // Stops the token counter before it would overflow.
            lastToken == Long.MAX_VALUE -> WaitReason.TOKEN_EXHAUSTED
            else -> null
        }
        if (wait != null) return Decision.Wait(wait)

        // Throws IllegalStateException if a third start is attempted within one cycle.
        check(startsInCycle < MAX_STARTS_PER_CYCLE)
        startsInCycle += 1
        // Consumes the grant, so only finish or another wake can make a later start possible.
        cyclePending = false
        nextStartAtMs = null
        connected = false
        lastToken += 1L
        activeToken = lastToken
        return if (snapshot.licenseAllowed) {
            Decision.Start(lastToken)
        } else {
            // Reaching this branch requires refresh eligibility, because the LICENSE_REQUIRED
            // check above filtered out every other case.
            check(snapshot.licenseRefreshEligible)
            Decision.PreflightLicense(lastToken)
        }
    }

    @Synchronized
    fun markConnected(token: Long): Boolean {
        // Stale or unknown tokens are ignored.
        if (activeToken != token) return false
        connected = true
        return true
    }

    @Synchronized
    fun finish(token: Long, outcome: Outcome, nowMs: Long): Boolean {
        require(nowMs >= 0L) { "Wireless auto clock must be nonnegative monotonic uptime" }
        if (activeToken != token) return false
        val monotonicNow = observeNow(nowMs)
        // A retry needs a failure that never connected and a start still left in the cycle. The
        // last term keeps the retry time from overflowing.
        val retry = !paused &&
            !connected &&
            outcome == Outcome.FAILED &&
            startsInCycle < MAX_STARTS_PER_CYCLE &&
            monotonicNow <= Long.MAX_VALUE - RETRY_DELAY_MS
        activeToken = null
        connected = false
        if (retry) {
            cyclePending = true
            nextStartAtMs = monotonicNow + RETRY_DELAY_MS
        } else {
            // Parking records a boundary, so automatic wakes within the next 30000 ms are
            // debounced.
            park(monotonicNow)
        }
        return true
    }

    @Synchronized
    fun pauseFutureStarts() {
        paused = true
        cyclePending = false
        nextStartAtMs = null
    }

    /**
     * Setting the start time to now lets next start immediately once the snapshot allows it.
     */
    private fun grantCycle(nowMs: Long) {
        startsInCycle = 0
        cyclePending = true
        nextStartAtMs = nowMs
        lastCycleBoundaryAtMs = nowMs
    }

    private fun park(nowMs: Long) {
        cyclePending = false
        nextStartAtMs = null
        lastCycleBoundaryAtMs = nowMs
    }

    /**
     * Rejects negative times and never moves the observed clock backwards.
     */
    private fun observeNow(nowMs: Long): Long {
        require(nowMs >= 0L) { "Wireless auto clock must be nonnegative monotonic uptime" }
        observedNowMs = maxOf(observedNowMs, nowMs)
        return observedNowMs
    }

    companion object {
        /**
         * The retry delay and the wake debounce are both 30000 ms.
         */
        const val RETRY_DELAY_MS = 30_000L
        const val WAKE_DEBOUNCE_MS = 30_000L
        const val MAX_STARTS_PER_CYCLE = 2
    }
}
