/*
 * Runs an RFCOMM listener on a secondary Bluetooth adapter for the manager's Android Auto UUID and
 * hands each accepted connection to the handshake code in its own coroutine. The loop keeps going
 * only while the manager runs, the generation it started with is still current, and its own scope
 * is active. While a projection is connected, new sockets are closed and accepting pauses.
 */
package com.evtavan.headunitrevived.connection

import android.bluetooth.BluetoothAdapter

import com.evtavan.headunitrevived.utils.AppLog

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun NativeAaHandshakeManager.runExtraServer(
    ownScope: CoroutineScope,
    extra: BluetoothAdapter,
    addr: String,
    generation: Long,
) {
    try {
        // Listen for incoming connections on the Android Auto UUID
        val extraServer = extra.listenUsingRfcommWithServiceRecord("AA BT Listener", NativeAaHandshakeManager.AA_UUID)
        extraServerSockets += extraServer
        AppLog.i("NativeAA: ACTIVELY LISTENING on Android Auto UUID on secondary radio [$addr]")
        
        while (isRunning && listenerGeneration.get() == generation && ownScope.isActive) {
            val socket = extraServer.accept() ?: continue
            if (!acceptSocketForGeneration(socket, generation)) {
                continue
            }
            if (commManager.isConnected) {
                runCatching { socket.close() }
                AppLog.i("NativeAA: projection active; parking redundant Bluetooth accepts on secondary radio")
                // Wait while projection stays active, then resume accepting
                while (isRunning && listenerGeneration.get() == generation && commManager.isConnected && ownScope.isActive) {
                    delay(250)
                }
                continue
            }
            activeClientSockets += socket
            AppLog.i("NativeAA: Connection accepted (secondary radio) from ${socket.remoteDevice.name}")
            // This is launched on the manager's scope with Dispatchers.IO, so the loop goes
            // straight back to accept().
            scope.launch(Dispatchers.IO + CoroutineName("NativeAa-Handshake-${socket.remoteDevice.address}")) {
                handshakeExtraServerSocket(socket)
            }
        }
    } catch (e: Exception) {
        // A closed server socket makes accept() throw. The generation check tells a deliberate
        // stop, logged at debug level, apart from a real failure.
        if (isRunning && listenerGeneration.get() == generation) {
            AppLog.e("NativeAA: Secondary AA server error [$addr]: ${e.message}", e)
        } else {
            AppLog.d("NativeAA: Secondary AA server closed cleanly [$addr].")
        }
    }
}
