/*
 * A fixed-capacity first-in first-out ring that never grows. When it is full, offer evicts the
 * oldest element, counts it in dropped and returns it.
 */
package com.evtavan.headunitrevived.carplay.airplay

class BoundedAudioFrameRing<T : Any>(val capacity: Int) {
    init {
        require(capacity > 0)
    }

    private val slots = arrayOfNulls<Any>(capacity)
    private var head = 0
    var size = 0
        private set
    var dropped = 0L
        private set

    fun offer(value: T): T? {
        // Example: with capacity 3 holding A, B, C, offering D evicts and returns A, leaving B, C,
        // D.
        val evicted = if (size == capacity) {
            @Suppress("UNCHECKED_CAST") val oldest = slots[head] as T
            slots[head] = null
            head = (head + 1) % capacity
            size--
            dropped++
            oldest
        } else {
            null
        }
        slots[(head + size) % capacity] = value
        size++
        return evicted
    }

    fun poll(): T? {
        if (size == 0) return null
        @Suppress("UNCHECKED_CAST") val frame = slots[head] as T
        slots[head] = null
        head = (head + 1) % capacity
        size--
        return frame
    }

    /**
     * dropped keeps its count after a clear.
     */
    fun clear() {
        slots.fill(null)
        head = 0
        size = 0
    }
}
