/*
 * Logs a diagnostic snapshot at a named stage: Android build and uptime details, then every USB
 * device, every ConnectivityManager network and every java.net interface, each line tagged with
 * the stage label. `capture` is the only entry point and runs the sections in a fixed order. No
 * state is kept between calls, so each call produces a fresh, independent set of log lines.
 */
package com.evtavan.headunitrevived.diagnostics

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import com.evtavan.headunitrevived.carplay.usb.AppleUsbTransport
import com.evtavan.headunitrevived.utils.AppLog
import java.net.NetworkInterface

internal object CarPlayConnectionSnapshot {
    /**
     * `stage` is only a label placed in the summary lines. `selectedDevice` only marks which USB
     * device is flagged as selected, and its id logs as -1 when it is null.
     */
    fun capture(context: Context, stage: String, selectedDevice: UsbDevice? = null) {
        // Any exception ends the remaining sections and is logged as a warning instead of
        // propagating. Lines already written stay in the log.
        runCatching {
            AppLog.i(
                "CarPlay trace snapshot[$stage] system: " +
                        "manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} " +
                        "sdk=${Build.VERSION.SDK_INT} android=${Build.VERSION.RELEASE} " +
                        "kernel=${System.getProperty("os.version")} " +
                        "uptimeMs=${SystemClock.elapsedRealtime()}"
            )
            captureUsb(context, stage, selectedDevice)
            captureConnectivity(context, stage)
            captureInterfaces(stage)
        }.onFailure { error ->
            AppLog.w("CarPlay trace snapshot[$stage] failed: ${error.javaClass.simpleName}: ${error.message}")
        }
    }

    private fun captureUsb(context: Context, stage: String, selectedDevice: UsbDevice?) {
        // If the service lookup returns null, the cast throws and the whole snapshot falls into
        // the warning path in `capture`.
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Sorting by device id keeps the order the same across snapshots, so they can be compared
        // line by line.
        val devices = manager.deviceList.values.sortedBy(UsbDevice::getDeviceId)
        AppLog.i(
            "CarPlay trace snapshot[$stage] USB inventory: count=${devices.size} selectedId=${selectedDevice?.deviceId ?: -1}"
        )
        devices.forEach { device ->
            AppLog.i(
                "CarPlay trace USB device: id=${device.deviceId} name=${device.deviceName} " +
                        "vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)} " +
                        "class=${device.deviceClass}/${device.deviceSubclass}/${device.deviceProtocol} " +
                        "permission=${manager.hasPermission(device)} configs=${device.configurationCount} " +
                        "interfaces=${device.interfaceCount} selected=${device == selectedDevice}"
            )
            // Only devices that `AppleUsbTransport` recognises get the multi-line descriptor dump,
            // which starts on a new line.
            if (AppleUsbTransport.isAppleDevice(device)) {
                AppLog.i("CarPlay trace Apple descriptor:\n${AppleUsbTransport.describe(device)}")
            }
        }
    }

    private fun captureConnectivity(context: Context, stage: String) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networks = manager.allNetworks
        val active = manager.activeNetwork
        AppLog.i(
            "CarPlay trace snapshot[$stage] ConnectivityManager: networks=${networks.size} active=$active"
        )
        networks.forEach { network ->
            val caps = manager.getNetworkCapabilities(network)
            val link = manager.getLinkProperties(network)
            val transports = buildList {
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("wifi")
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("cellular")
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("ethernet")
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("vpn")
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true) add("bluetooth")
                // `TRANSPORT_USB` exists only from API 31, so older devices never report usb.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_USB) == true
                ) add("usb")
            }
            // Only these three capabilities are reported; any other capabilities are left out of
            // the line.
            val flags = buildList {
                if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) add("internet")
                if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) add("validated")
                if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true) add("not-vpn")
            }
            AppLog.i(
                "CarPlay trace network: id=$network transports=$transports flags=$flags " +
                        "iface=${link?.interfaceName} mtu=${link?.mtu} " +
                        "addresses=${link?.linkAddresses} routes=${link?.routes} dns=${link?.dnsServers}"
            )
        }
    }

    private fun captureInterfaces(stage: String) {
        // A null enumeration becomes an empty list, so the count logs as 0 and no interface lines
        // follow.
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .sortedBy(NetworkInterface::getName)
        AppLog.i("CarPlay trace snapshot[$stage] java.net interfaces=${interfaces.size}")
        interfaces.forEach { nic ->
            val state = runCatching {
                "up=${nic.isUp} loopback=${nic.isLoopback} pointToPoint=${nic.isPointToPoint} " +
                        "virtual=${nic.isVirtual} mtu=${nic.mtu}"
            }.getOrElse { "state=${it.javaClass.simpleName}" }
            // If reading the addresses fails, the line shows "[]" and still logs the interface.
            val addresses = runCatching {
                nic.interfaceAddresses.toString()
            }.getOrElse { "[]" }
            AppLog.i("CarPlay trace interface: name=${nic.name} display=${nic.displayName} $state addresses=$addresses")
        }
    }
}
