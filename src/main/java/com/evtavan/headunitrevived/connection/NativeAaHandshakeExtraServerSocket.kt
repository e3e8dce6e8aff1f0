/*
 * Passes a socket accepted on the secondary radio to handleHandshake.
 */
package com.evtavan.headunitrevived.connection

import android.bluetooth.BluetoothSocket

internal suspend fun NativeAaHandshakeManager.handshakeExtraServerSocket(socket: BluetoothSocket) =
    handleHandshake(socket)
