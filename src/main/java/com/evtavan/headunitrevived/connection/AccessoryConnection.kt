package com.evtavan.headunitrevived.connection

interface AccessoryConnection {
    fun isConnected(): Boolean
    fun recvBlocking(buf: ByteArray, length: Int, timeout: Int, readFully: Boolean): Int
    fun sendBlocking(buf: ByteArray, length: Int, timeout: Int): Int
    suspend fun connect(): Boolean
    fun disconnect()

    /**
     * True if each send is one framed message, and each receive returns exactly one
     * message sent by the peer.
     */
    val isSingleMessage: Boolean
}
