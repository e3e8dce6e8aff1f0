/*
 * After a fixed 15-second delay, logs a handshake timeout and closes the socket. Only cancelling
 * the coroutine before then keeps the socket open.
 */
package com.evtavan.headunitrevived.connection

import android.bluetooth.BluetoothSocket

import com.evtavan.headunitrevived.utils.AppLog

import kotlinx.coroutines.delay

internal suspend fun nativeAaHandshakeWatchdog(socket: BluetoothSocket) {
    delay(15_000)
    AppLog.e("NativeAA: Handshake failed - No response from phone within 15s of sending WifiStartRequest. Closing socket.")
    try { socket.close() } catch (_: Exception) {}
}
