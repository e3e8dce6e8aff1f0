package com.evtavan.headunitrevived.connection

import com.evtavan.headunitrevived.utils.AppLog
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Shared radio-arbitration policy for the two native projection stacks.
 *
 * While any CarPlay owner is registered, Android Auto transports are suspended; after the last
 * owner releases, they stay blocked for a short settle window before being restored.
 */
object ProjectionRadioCoordinator {

    fun interface Listener {
        fun onCarPlayActivityChanged(active: Boolean)
    }

    private const val NANOS_PER_MILLISECOND = 1_000_000L
    /** How long Android Auto stays blocked after the last CarPlay owner has released. */
    const val ANDROID_AUTO_RELEASE_SETTLE_MS = 1_500L
    private const val LEGACY_OWNER = "carplay-service"

    /** True while at least one CarPlay owner is registered. */
    private val carPlayActive = AtomicBoolean(false)

    /**
     * Set only after the last CarPlay owner has released. Monotonic nanoseconds ensure
     * wall-clock adjustments cannot extend or prematurely expire the suspension.
     */
    private val androidAutoBlockedUntilNanos = AtomicLong(0L)
    private val listeners = CopyOnWriteArraySet<Listener>()

    // Ownership is mutated under this lock so counting and publication of the derived
    // atomics remain a single state transition.
    private val ownerLock = Any()
    private val carPlayOwners = LinkedHashSet<String>()

    fun isCarPlayActive(): Boolean = carPlayActive.get()

    /** True only when the given owner is the single registered CarPlay owner. */
    fun hasExclusiveCarPlayOwner(owner: String): Boolean {
        return synchronized(ownerLock) { carPlayOwners.size == 1 && carPlayOwners.contains(owner) }
    }

    /** Includes both an active projection and the post-session settlement window. */
    fun isAndroidAutoBlocked(): Boolean =
        carPlayActive.get() || System.nanoTime() < androidAutoBlockedUntilNanos.get()

    fun setCarPlayActive(active: Boolean, reason: String) {
        // Acquires or releases the legacy shared owner.
        if (active) {
            acquire(LEGACY_OWNER, reason)
        } else {
            release(LEGACY_OWNER, reason)
        }
    }

    fun acquire(owner: String, reason: String) {
        updateOwner(owner, active = true, reason = reason)
    }

    fun release(owner: String, reason: String) {
        updateOwner(owner, active = false, reason = reason)
    }

    private fun updateOwner(owner: String, active: Boolean, reason: String) {
        // A blank or whitespace-only owner is treated as the legacy owner, so it shares one slot
        // with setCarPlayActive.
        val normalizedOwner = owner.trim().ifEmpty { LEGACY_OWNER }
        val (changed, nextState) = synchronized(ownerLock) {
            val before = carPlayOwners.isNotEmpty()
            if (active) {
                // Owners form a set, not a count: a repeated acquire by the same owner changes
                // nothing, and one release removes it.
                carPlayOwners += normalizedOwner
            } else {
                carPlayOwners -= normalizedOwner
            }
            val after = carPlayOwners.isNotEmpty()
            carPlayActive.set(after)
            if (before && !after) {
                // Set only on the non-empty to empty transition; maxOf keeps any later deadline.
                // Example: 1_500 ms × 1_000_000 = 1.5e9 ns past now.
                androidAutoBlockedUntilNanos.set(
                    maxOf(
                        androidAutoBlockedUntilNanos.get(),
                        System.nanoTime() + ANDROID_AUTO_RELEASE_SETTLE_MS * NANOS_PER_MILLISECOND
                    )
                )
            }
            (before != after) to after
        }

        // Listeners hear only transitions, so releasing an unknown owner or adding a second owner
        // notifies nobody.
        if (!changed) return
        AppLog.i("CarPlay radio arbitration: active=$nextState owner=$normalizedOwner reason=${reason.take(64)}; Android Auto transports will be ${if (nextState) "suspended" else "restored"}")
        // Listeners run outside the lock; a throwing listener is logged and the rest still run.
        listeners.forEach { listener ->
            runCatching { listener.onCarPlayActivityChanged(nextState) }
                .onFailure { failure -> AppLog.w("CarPlay radio arbitration listener failed: ${failure.message}") }
        }
    }

    fun addListener(listener: Listener) {
        listeners += listener
        // Delivers the current state at once; this call has no runCatching, so a throw reaches the
        // caller.
        listener.onCarPlayActivityChanged(carPlayActive.get())
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

}
