/*
 * Hands decoded AAC output to an executor for writing while the lifecycle still accepts writes,
 * with a semaphore capping in-flight writes. Each dispatch copies the output, waits for a permit,
 * checks the lifecycle again and then queues the write. A permit is returned when the write task
 * finishes or when queuing is abandoned, and the caller's releaseOutput runs on every path.
 */
package com.evtavan.headunitrevived.decoder

import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Copies decoder output while writes are accepted and queues it to the executor,
 * bounding the number of pending writes.
 */
class DeferredAacWriteDispatcher(
    private val lifecycle: DeferredAacPlaybackLifecycle,
    private val executor: Executor,
    maxPendingWrites: Int = 3,
    private val permitRetryMs: Long = 20L
) {
    private val writePermits = Semaphore(maxPendingWrites)

    init {
        require(maxPendingWrites > 0)
        require(permitRetryMs > 0L)
    }

    fun dispatch(
        copyOutput: () -> ByteArray?,
        writeOutput: (ByteArray) -> Unit,
        releaseOutput: () -> Unit
    ) {
        try {
            if (!lifecycle.canWrite()) return
            val output = copyOutput() ?: return
            if (!acquirePermitWhileActive()) return

            // The compare-and-set makes the release idempotent, so the task's finally and the
            // catch path cannot both release one permit and inflate the semaphore count.
            val permitOwned = AtomicBoolean(true)
            val releasePermit = {
                if (permitOwned.compareAndSet(true, false)) {
                    writePermits.release()
                }
            }
            try {
                if (!lifecycle.canWrite()) {
                    releasePermit()
                    return
                }

                executor.execute {
                    try {
                        if (lifecycle.canWrite()) {
                            writeOutput(output)
                        }
                    } finally {
                        releasePermit()
                    }
                }
            } catch (t: Throwable) {
                releasePermit()
                throw t
            }
        } finally {
            releaseOutput()
        }
    }

    /**
     * Polls with short timed waits instead of blocking, so a stop made while waiting ends the loop
     * within about permitRetryMs, which is 20 ms by default.
     */
    private fun acquirePermitWhileActive(): Boolean {
        while (lifecycle.canWrite()) {
            if (writePermits.tryAcquire(permitRetryMs, TimeUnit.MILLISECONDS)) return true
        }
        return false
    }
}
