/*
 * Opens an outgoing RFCOMM connection to a device on the A2DP source UUID, holds it for 20
 * seconds, then closes it. The socket is registered with the manager only while the poke
 * generation is current. clearPokeSocket and close run on every exit path.
 */
package com.evtavan.headunitrevived.connection

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import com.evtavan.headunitrevived.utils.AppLog

import kotlinx.coroutines.delay

internal suspend fun NativeAaHandshakeManager.manualPoke(device: BluetoothDevice, pokeGeneration: Long) {
    AppLog.i("NativeAA: Attempting manual A2DP poke to ${device.name}...")
    var socket: BluetoothSocket? = null
    try {
        val workingSocket = device.createRfcommSocketToServiceRecord(NativeAaHandshakeManager.A2DP_SOURCE_UUID)
        socket = workingSocket
        // If the generation has moved on or registration is refused, connect() is skipped and the
        // finally block just closes the new socket.
        if (listenerGeneration.get() == pokeGeneration && registerPokeSocket(workingSocket)) {
            AppLog.i("NativeAA: Calling socket.connect() for ${device.name}...")
            workingSocket.connect()
            AppLog.i("NativeAA: Successfully poked ${device.name}. Keeping socket alive for 20s...")
            delay(20_000)
        }
    } catch (e: Exception) {
        AppLog.d("NativeAA: Manual poke for ${device.name} failed: ${e.message}")
    } finally {
        clearPokeSocket(socket)
        try {
            socket?.close()
        } catch (_: Exception) { }
        AppLog.i("NativeAA: Manual poke socket for ${device.name} closed in finally.")
    }
}
