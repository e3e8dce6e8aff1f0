package com.evtavan.headunitrevived.carplay.audio

/**
 * Thread-safe owner of CarPlay's concurrent audio streams.
 *
 * A channel id may be reused after close/reopen, so every start receives an immutable
 * generation. The registry delivers a close before any replacement start for the same channel.
 *
 * [start], [publish], and [close] mutate the model synchronously and then notify the attached
 * listener while the lock is still held. A single drain owner preserves model order even if one
 * callback starts or closes another stream.
 *
 * A listener attached while a stream is already active is announced immediately. Audio frames
 * published while another delivery is already active are copied at publish time.
 */
class CarPlayAudioStreamRegistry {
    interface Listener {
        fun onAudioStreamStarting(stream: CarPlayAudioStreamInfo) {}

        /** Called while the registry lock is held; do not block. */
        fun onAudioFrame(stream: CarPlayAudioStreamInfo, format: Long, data: ByteArray) {}

        fun onAudioStreamClosed(stream: CarPlayAudioStreamInfo) {}
    }

    private val streams = linkedMapOf<Int, CarPlayAudioStreamInfo>()
    private val callbacks = ArrayDeque<() -> Unit>()
    private var generation = 0L
    private var attachment: Attachment? = null
    private var dispatching = false

    @Synchronized
    fun attach(listener: Listener?) {
        // Attaching the same listener again does nothing, so active streams are not announced
        // twice. Passing null detaches.
        if (attachment?.listener === listener) return
        val next = listener?.let(::Attachment)
        attachment = next
        if (next != null) {
            // Streams already active are announced in the order they were started.
            streams.values.forEach { stream -> enqueueStart(next, stream) }
        }
        dispatchCallbacks()
    }

    @Synchronized
    fun start(type: Int, audioType: String, deferPlayUntilFirstPcm: Boolean): CarPlayAudioStreamInfo {
        // Checked before the increment so the generation never wraps around and repeats.
        check(generation < Long.MAX_VALUE) { "CarPlay audio stream generation exhausted" }
        val next = CarPlayAudioStreamInfo(
            generation = ++generation,
            type = type,
            role = CarPlayAudioRole.fromAudioType(audioType),
            deferPlayUntilFirstPcm = deferPlayUntilFirstPcm
        )
        // A start on an open type replaces it. The old stream's close is queued ahead of the new
        // start.
        val replaced = streams.put(type, next)
        attachment?.let { current ->
            replaced?.let { previous -> enqueueClose(current, previous) }
            enqueueStart(current, next)
        }
        dispatchCallbacks()
        return next
    }

    @Synchronized
    fun publish(stream: CarPlayAudioStreamInfo, format: Long, data: ByteArray): Boolean {
        // Identity, not equality: an info from a closed or replaced stream is rejected.
        if (streams[stream.type] !== stream) return false
        attachment?.let { current ->
            val delivered = if (dispatching) data.copyOf() else data
            callbacks.addLast {
                // Dropped if the listener changed, the stream was closed or replaced, or its start
                // was never delivered.
                val active = attachment === current &&
                    streams[stream.type] === stream &&
                    current.announced[stream.type] === stream
                if (active) {
                    current.listener.onAudioFrame(stream, format, delivered)
                }
            }
        }
        dispatchCallbacks()
        return true
    }

    @Synchronized
    fun close(stream: CarPlayAudioStreamInfo): Boolean {
        if (streams[stream.type] !== stream) return false
        streams.remove(stream.type)
        attachment?.let { current -> enqueueClose(current, stream) }
        dispatchCallbacks()
        return true
    }

    /** Removes every stream and closes those announced to the attached listener. */
    @Synchronized
    fun clear() {
        val active = streams.values.toList()
        streams.clear()
        attachment?.let { current -> active.forEach { stream -> enqueueClose(current, stream) } }
        dispatchCallbacks()
    }

    private fun enqueueStart(current: Attachment, stream: CarPlayAudioStreamInfo) {
        callbacks.addLast {
            val shouldStart = attachment === current &&
                streams[stream.type] === stream &&
                current.announced[stream.type] !== stream
            if (shouldStart) {
                current.announced[stream.type] = stream
                current.listener.onAudioStreamStarting(stream)
            }
        }
    }

    private fun enqueueClose(current: Attachment, stream: CarPlayAudioStreamInfo) {
        callbacks.addLast {
            // A close is delivered only for the exact stream this listener was told started.
            val shouldClose = attachment === current && current.announced[stream.type] === stream
            if (shouldClose) {
                current.announced.remove(stream.type)
                current.listener.onAudioStreamClosed(stream)
            }
        }
    }

    private fun dispatchCallbacks() {
        // Calls made from inside a callback only queue work. The outer loop runs it in order.
        if (dispatching) return
        dispatching = true
        var failure: Throwable? = null
        try {
            // A throwing callback does not stop the rest. The first failure is rethrown once the
            // queue is empty, with later ones suppressed.
            while (callbacks.isNotEmpty()) {
                try {
                    callbacks.removeFirst()()
                } catch (throwable: Throwable) {
                    val previous = failure
                    if (previous == null) {
                        failure = throwable
                    } else if (previous !== throwable) {
                        previous.addSuppressed(throwable)
                    }
                }
            }
        } finally {
            // Reset even on failure so later calls can dispatch again.
            dispatching = false
        }
        failure?.let { throw it }
    }

    private class Attachment(val listener: Listener) {
        /**
         * Per type, the stream this listener has been told started.
         */
        val announced = HashMap<Int, CarPlayAudioStreamInfo>()
    }
}
