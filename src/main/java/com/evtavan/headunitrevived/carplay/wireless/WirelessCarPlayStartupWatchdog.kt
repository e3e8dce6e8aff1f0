package com.evtavan.headunitrevived.carplay.wireless

import java.io.Closeable
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks the cumulative wireless startup budget and polls it on a scheduler.
 *
 * All state changes are serialized under one monitor; terminal transitions cancel the poller and
 * close the connection outside of it.
 */
internal class WirelessCarPlayStartupWatchdog(
    private val clockMs: () -> Long,
    private val closeConnection: () -> Unit,
    scheduler: Scheduler = DaemonScheduler
) : Closeable {

    interface Scheduler {
        fun schedule(intervalMs: Long, tick: () -> Unit): Closeable
    }

    companion object {
        /**
         * Between ticks, only progress, checkWaiting and recordAttempt notice an expiry
         * immediately. A budget that runs out with no such call is caught by the next tick, up to
         * about 250 ms later.
         */
        const val POLL_INTERVAL_MS = 250L
    }

    private val lock = Any()
    private val budget = WirelessCarPlayStartupBudget(clockMs())
    private var disposed = false
    private var timeoutClosePending = false
    private var scheduled: Closeable? = null

    init {
        // The registration is created before the lock is taken. A tick can therefore run before
        // `scheduled` is assigned, and the check below covers that case.
        val registration = scheduler.schedule(POLL_INTERVAL_MS) { poll() }
        val retain = synchronized(lock) {
            if (disposed || !budget.isWaiting) {
                false
            } else {
                scheduled = registration
                true
            }
        }
        // A scheduler may execute its completed tick synchronously before init returns. In that
        // case the budget is already terminal, so do not retain an unnecessary registration.
        if (!retain) runCatching { registration.close() }
    }

    fun progress(stage: WirelessCarPlayStartupBudget.Progress): Boolean = try {
        synchronized(lock) {
            // Returns false from progress itself once closed. The finally block still drains
            // terminal actions.
            if (disposed) return false
            val now = clockMs()
            expireLocked(now)
            budget.progress(stage, now)
        }
    } finally {
        drainTerminalActions()
    }

    /**
     * Throws [SocketTimeoutException] once the cumulative startup budget has expired.
     */
    fun checkWaiting() {
        try {
            synchronized(lock) {
                check(!disposed) { "Wireless CarPlay startup watchdog is closed" }
                checkLiveLocked(clockMs())
            }
        } finally {
            drainTerminalActions()
        }
    }

    /**
     * Runs a RECORD attempt and charges the startup budget only when [accepted] approves the response.
     * Holding [lock] prevents a scheduler tick from turning the attempt into a timeout halfway
     * through and prevents an accepted request from being recorded after expiry.
     */
    fun <T> recordAttempt(handle: () -> T, accepted: (T) -> Boolean): T = try {
        synchronized(lock) {
            check(!disposed) { "Wireless CarPlay startup watchdog is closed" }
            val admittedAtMs = clockMs()
            checkLiveLocked(admittedAtMs)
            val response = handle()
            // The budget is charged at the admission time checked above, so time spent inside
            // handle() cannot make an accepted RECORD miss its budget. If tryRecord still fails,
            // check throws IllegalStateException after handle() has run.
            if (accepted(response)) check(budget.tryRecord(admittedAtMs)) {
                "An admitted RECORD lost its startup budget"
            }
            response
        }
    } finally {
        drainTerminalActions()
    }

    override fun close() {
        try {
            synchronized(lock) { disposed = true }
        } finally {
            drainTerminalActions()
        }
    }

    /** Scheduler tick: expires the budget once it is due. */
    internal fun poll() {
        try {
            synchronized(lock) {
                if (!disposed && budget.isWaiting) expireLocked(clockMs())
            }
        } finally {
            drainTerminalActions()
        }
    }

    private fun checkLiveLocked(nowMs: Long) {
        expireLocked(nowMs)
        // An expired budget must carry a timeoutDescription; otherwise checkNotNull throws
        // IllegalStateException instead of the timeout.
        if (budget.isExpired) throw SocketTimeoutException(checkNotNull(budget.timeoutDescription))
    }

    private fun expireLocked(nowMs: Long) {
        if (budget.expireIfDue(nowMs)) timeoutClosePending = true
    }

    private fun <T> withState(action: () -> T): T = try {
        synchronized(lock) { action() }
    } finally {
        drainTerminalActions()
    }

    /**
     * Terminal transitions close the connection once a timeout is pending and always cancel the poller.
     */
    private fun drainTerminalActions() {
        val (cancel, closeSocket) = synchronized(lock) {
            // The poller keeps running only while the watchdog is open and the budget is still
            // waiting. Any other state hands the registration out exactly once.
            val nextCancel = if (!disposed && budget.isWaiting) null
            else scheduled.also { scheduled = null }
            val nextCloseSocket = timeoutClosePending
            // Clearing the flag inside the lock means each expiry closes the connection at most
            // once, even when several callers drain at the same time.
            timeoutClosePending = false
            nextCancel to nextCloseSocket
        }
        runCatching { cancel?.close() }
        if (closeSocket) runCatching { closeConnection() }
    }

    /** Polls on a daemon thread so it never keeps the process alive. */
    private object DaemonScheduler : Scheduler {
        override fun schedule(intervalMs: Long, tick: () -> Unit): Closeable {
            val active = AtomicBoolean(true)
            val worker = Thread(
                { loop(active, intervalMs, tick) },
                "TM-CarPlay-wireless-startup-guard"
            ).apply { isDaemon = true }
            worker.start()
            return Closeable {
                active.set(false)
                // close() can be called from the scheduled tick itself; the worker is not
                // interrupted then and the active flag stops the loop at its next wake.
                if (Thread.currentThread() !== worker) worker.interrupt()
            }
        }

        private fun loop(active: AtomicBoolean, intervalMs: Long, tick: () -> Unit) {
            try {
                while (active.get()) {
                    // The first tick comes one interval after start. An interrupt from close()
                    // wakes this sleep and ends the loop through the catch below.
                    Thread.sleep(intervalMs)
                    // Re-checking after waking keeps a tick from running once close() has cleared
                    // the flag during the sleep.
                    if (active.get()) tick()
                }
            } catch (interrupted: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }
}
