/*
 * Passes the socket to handleHfp, adding no behaviour of its own.
 */
package com.evtavan.headunitrevived.connection

import android.bluetooth.BluetoothSocket

internal suspend fun NativeAaHandshakeManager.hfpExtraServerSocket(socket: BluetoothSocket) =
    handleHfp(socket)
