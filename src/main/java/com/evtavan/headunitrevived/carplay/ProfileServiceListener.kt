/*
 * Bridges Android's asynchronous Bluetooth profile-proxy callback to a caller that waits on a
 * latch. When a proxy connects, the supplied action runs only if it is the requested profile.
 * Either way the proxy is then closed and the latch counted down. Errors from the action are
 * logged as warnings and not rethrown.
 */
package com.evtavan.headunitrevived.carplay

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile

import com.evtavan.headunitrevived.utils.AppLog

import java.util.concurrent.CountDownLatch

internal class ProfileServiceListener(
    private val requestedProfile: Int,
    private val operation: String,
    private val adapter: BluetoothAdapter,
    private val completed: CountDownLatch,
    private val action: (BluetoothAdapter, BluetoothProfile) -> Unit
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        try {
            if (profile == requestedProfile) action(adapter, proxy)
        } catch (error: Throwable) {
            // Logs the wrapped cause when the throwable has one, otherwise the throwable itself.
            val cause = error.cause ?: error
            AppLog.w("Wired Bluetooth $operation unavailable: ${cause.javaClass.simpleName}: ${cause.message}")
        } finally {
            // The proxy is always released and the waiter always woken, whatever the action did.
            runCatching { adapter.closeProfileProxy(profile, proxy) }
            completed.countDown()
        }
    }

    /**
     * Also counts down here, so a lost service still releases the waiter.
     */
    override fun onServiceDisconnected(profile: Int) {
        completed.countDown()
    }
}
