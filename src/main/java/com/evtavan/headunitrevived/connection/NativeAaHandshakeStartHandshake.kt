/*
 * Starts a handshake by handing the socket straight to handleHandshake.
 */
package com.evtavan.headunitrevived.connection

import android.bluetooth.BluetoothSocket

internal suspend fun NativeAaHandshakeManager.startHandshake(socket: BluetoothSocket) =
    handleHandshake(socket)
