/*
 * Runs the given action at most once across all callers; later calls return `false` without
 * running it.
 */
package com.evtavan.headunitrevived.carplay.debug

import java.util.concurrent.atomic.AtomicBoolean

class ClassicProfileSeedCompletion {
    private val completed = AtomicBoolean(false)

    fun complete(action: () -> Unit): Boolean {
        if (!completed.compareAndSet(false, true)) return false
        action()
        return true
    }
}
