package com.evtavan.headunitrevived.carplay

/**
 * Forwards touch contacts to whichever sender is currently registered.
 */
object CarPlayInputController {
    data class Contact(val x: Int, val y: Int, val down: Boolean)
    enum class Action { DOWN, MOVE, UP, CANCEL }

    @Volatile
    internal var sender: ((List<Contact>, Action) -> Unit)? = null

    /**
     * Returns null, and the contacts are dropped, when no sender is registered.
     */
    fun send(contacts: List<Contact>, action: Action): Unit? =
        sender?.invoke(contacts, action)
}
