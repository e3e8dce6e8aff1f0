/*
 * Keeps one active video-renderer lease, and a newer registration replaces the older one.
 * selection reports that lease only while its eligibility check passes. The returned Closeable
 * removes only the lease it created.
 */
package com.evtavan.headunitrevived.carplay.adapter

import java.io.Closeable

internal class VideoRendererLeaseRegistry<T : Any> {
    private val lock = Any()
    private var entry: Entry<T>? = null

    fun register(
        eligible: () -> Boolean,
        factory: (isCurrent: () -> Boolean) -> T
    ): Closeable {
        val newEntry = Entry(eligible, factory)
        synchronized(lock) {
            entry = newEntry
        }
        // A lease that has already been replaced is left alone, so closing it does not remove the
        // newer owner.
        return Closeable {
            synchronized(lock) {
                if (entry === newEntry) entry = null
            }
        }
    }

    /**
     * Checks ownership both before and after the eligibility check. The check runs off the lock,
     * and if it throws, that counts as not eligible.
     */
    private fun isCurrent(expected: Entry<T>): Boolean {
        val current = synchronized(lock) { entry === expected }
        if (!current) return false
        val eligible = runCatching { expected.eligible() }.getOrDefault(false)
        if (!eligible) return false
        return synchronized(lock) { entry === expected }
    }

    /** Returns the current owner of projection video, invoking its eligibility check off the lock. */
    fun selection(): Selection<T>? {
        val current = synchronized(lock) { entry } ?: return null
        if (!isCurrent(current)) return null
        // The Entry object itself is the identity, so callers can detect an owner change by
        // comparing references.
        return Selection(current, { isCurrent(current) }, current.factory)
    }

    class Selection<T : Any>(
        val identity: Any,
        val isCurrent: () -> Boolean,
        val create: (isCurrent: () -> Boolean) -> T
    )

    private class Entry<T : Any>(
        val eligible: () -> Boolean,
        val factory: (isCurrent: () -> Boolean) -> T
    )
}
