/*
 * Registers a reflective proxy for the platform's local-only hotspot SoftAP callback on API 33 and
 * later, and records the first reported frequency that WirelessCarPlayChannelPolicy maps to a
 * positive channel. The proxy and the class built in register share one AtomicInteger, exposed as
 * frequencyMhz, where 0 means no usable frequency has arrived yet. close unregisters the same
 * proxy instance that register passed in, so it should follow a successful register.
 */
package com.evtavan.headunitrevived.carplay.wireless

import android.net.wifi.WifiManager
import android.os.Build
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

/**
 * Android 13+ (API 33) live SoftAP frequency callback probe.
 *
 * Registers a local-only hotspot SoftAP callback via reflection so the wireless CarPlay server can
 * learn the channel the platform actually brought the hotspot up on. The first frequency that maps
 * to a valid channel is stored in [frequencyMhz].
 */
internal class ModernLocalOnlyHotspotProbe private constructor(
    val frequencyMhz: AtomicInteger,
    private val wifi: WifiManager,
    private val callbackClass: Class<*>,
    private val callback: Any
) : Closeable {
    /**
     * Any reflection or platform failure during unregistering is swallowed, so close never throws.
     */
    override fun close() {
        runCatching {
            wifi.javaClass
                .getMethod("unregisterLocalOnlyHotspotSoftApCallback", callbackClass)
                .invoke(wifi, callback)
        }
    }

    companion object {
        fun register(wifi: WifiManager): ModernLocalOnlyHotspotProbe? {
            // Below API 33, null is returned without touching reflection, so callers must handle a
            // missing probe.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
            return runCatching {
                val callbackClass = Class.forName("android.net.wifi.WifiManager\$SoftApCallback")
                val frequency = AtomicInteger(0)
                val callback = Proxy.newProxyInstance(
                    callbackClass.classLoader,
                    arrayOf(callbackClass)
                ) { proxy, method, args ->
                    when (method.name) {
                        "onInfoChanged" -> {
                            // Arguments may be a single SoftApInfo or a list of them.
                            val firstInfo = args
                                ?.flatMap { value -> if (value is List<*>) value else listOf(value) }
                                ?.mapNotNull { info ->
                                    runCatching {
                                        // The frequency is read reflectively; an object without
                                        // getFrequency or with a non-Int result is dropped instead
                                        // of failing the callback.
                                        info?.javaClass
                                            ?.getMethod("getFrequency")
                                            ?.invoke(info) as? Int
                                    }.getOrNull()
                                }
                                ?.firstOrNull { WirelessCarPlayChannelPolicy.frequencyToChannel(it) > 0 }
                            // compareAndSet from 0 keeps only the first valid frequency, so 2437
                            // followed by 5180 leaves 2437 stored.
                            firstInfo?.let { frequency.compareAndSet(0, it) }
                            null
                        }
                        "equals" -> proxy === args?.firstOrNull()
                        "hashCode" -> System.identityHashCode(proxy)
                        "toString" -> "TM Auto local-only SoftAP frequency callback"
                        else -> null
                    }
                }
                // The executor runs each command inline on whichever thread delivers it, with no
                // handoff.
                wifi.javaClass
                    .getMethod(
                        "registerLocalOnlyHotspotSoftApCallback",
                        Executor::class.java,
                        callbackClass
                    )
                    .invoke(wifi, Executor { command -> command.run() }, callback)
                AppLog.i("CarPlay wireless: Android live SoftAP callback registered")
                ModernLocalOnlyHotspotProbe(frequency, wifi, callbackClass, callback)
            }.onFailure {
                // A missing class or method, or a refused registration, is logged here and makes
                // register return null.
                AppLog.i("CarPlay wireless: Android live SoftAP callback unavailable (${it.javaClass.simpleName})")
            }.getOrNull()
        }
    }
}
