/*
 * Probes the Bluetooth PAN profile from a broadcast: on a background thread it requests the PAN
 * profile proxy, logs every bonded device, picks a target device and calls `connect` or
 * `disconnect` on the proxy by reflection. `goAsync` keeps the broadcast open until `finishOnce`
 * runs, and `finishOnce` may be reached from the failed request, the connected callback or the
 * disconnected callback.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.BluetoothHelper
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class BluetoothPanProbeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every path below must end in `pendingResult.finish()`, or the pending broadcast is never
        // completed.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        // A missing or blank address fails the address check below, so the first bonded non-LE
        // device is used instead.
        val requestedAddress = intent.getStringExtra(EXTRA_ADDRESS)?.trim().orEmpty()
        // Lowercasing lets `DISCONNECT` match; any value other than `disconnect`, including an
        // unknown one, runs `connect`.
        val operation = intent.getStringExtra(EXTRA_OPERATION)?.trim()?.lowercase(Locale.ROOT) ?: OP_CONNECT

        Thread({
            val adapter = BluetoothHelper.getBluetoothAdapter(appContext)
            if (adapter == null || !adapter.isEnabled) {
                AppLog.w("Bluetooth PAN probe: adapter unavailable")
                // No proxy has been requested yet, so no callback can race with this finish.
                pendingResult.finish()
                return@Thread
            }

            // Guards against finishing twice when more than one completion path fires.
            val finished = AtomicBoolean(false)
            fun finishOnce() {
                if (finished.compareAndSet(false, true)) {
                    pendingResult.finish()
                }
            }

            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    fun closeProxy() {
                        runCatching { adapter.closeProfileProxy(PROFILE_PAN, proxy) }
                    }

                    try {
                        val bondedDevices = adapter.bondedDevices ?: emptySet()
                        bondedDevices.forEach { device ->
                            val uuids = device.uuids?.joinToString { it.uuid.toString() }.orEmpty()
                            AppLog.i(
                                "Bluetooth PAN probe: bonded " +
                                    "address=${device.address} name=${device.name} type=${device.type} uuids=$uuids"
                            )
                        }

                        val targetDevice = if (BluetoothAdapter.checkBluetoothAddress(requestedAddress)) {
                            adapter.getRemoteDevice(requestedAddress)
                        } else {
                            // With no valid address, picks the first bonded device whose type is
                            // not LE-only; `bondedDevices` set order decides which one that is.
                            bondedDevices.firstOrNull { it.type != BluetoothDevice.DEVICE_TYPE_LE }
                        }

                        if (targetDevice == null) {
                            AppLog.w("Bluetooth PAN probe: no suitable bonded device")
                            // This return still runs the `finally` block, which closes the proxy
                            // and finishes the broadcast.
                            return
                        }

                        val methodName = if (operation == OP_DISCONNECT) "disconnect" else "connect"
                        // The method is looked up on the runtime proxy class; if it is absent,
                        // `getMethod` throws and the catch below logs it.
                        val method = proxy.javaClass.getMethod(methodName, BluetoothDevice::class.java)
                        // A non-Boolean or null result is logged as `accepted=false`.
                        val accepted = method.invoke(proxy, targetDevice) as? Boolean ?: false
                        AppLog.i(
                            "Bluetooth PAN probe: $methodName accepted=$accepted " +
                                "address=${targetDevice.address} proxy=${proxy.javaClass.name}"
                        )
                    } catch (t: Throwable) {
                        // `Method.invoke` wraps exceptions thrown by the target in
                        // `InvocationTargetException`, so the cause is logged when there is one.
                        val cause = t.cause ?: t
                        AppLog.e("Bluetooth PAN probe failed: ${cause.javaClass.simpleName}: ${cause.message}", cause)
                    } finally {
                        closeProxy()
                        finishOnce()
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    AppLog.w("Bluetooth PAN probe: profile proxy disconnected")
                    finishOnce()
                }
            }

            // An exception from the request is treated the same as a `false` return.
            val requested = runCatching {
                adapter.getProfileProxy(appContext, listener, PROFILE_PAN)
            }.onFailure {
                AppLog.e("Bluetooth PAN probe proxy request failed: ${it.message}", it)
            }.getOrElse { false }
            AppLog.i("Bluetooth PAN probe: proxy requested=$requested operation=$operation")
            // When the request fails, no listener callback follows, so the broadcast is finished
            // here.
            if (!requested) finishOnce()
        }, "TM-Bluetooth-PAN-probe").start()
    }

    private companion object {
        const val EXTRA_ADDRESS = "address"
        const val EXTRA_OPERATION = "operation"
        const val OP_CONNECT = "connect"
        const val OP_DISCONNECT = "disconnect"
        const val PROFILE_PAN = 5
    }
}
