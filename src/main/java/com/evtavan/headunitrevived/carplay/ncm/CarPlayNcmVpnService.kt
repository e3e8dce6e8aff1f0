/*
 * Runs an Android VPN service that builds a TUN interface for wired CarPlay IPv6 link-local and
 * multicast traffic, and pairs it with the USB connection in a CarPlayNcmTunnel. On creation it
 * registers with CarPlayNcmCoordinator and goes foreground. Callers then use openTunnel, which
 * replaces any current tunnel; a stop intent, revocation or destruction closes it. Both tunnel
 * methods are synchronized, and the volatile field lets other threads read the latest tunnel.
 */
package com.evtavan.headunitrevived.carplay.ncm

import android.app.Notification
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.VpnService
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.carplay.usb.AppleUsbConnection
import com.evtavan.headunitrevived.utils.AppLog

import java.net.Inet6Address
import java.net.NetworkInterface

class CarPlayNcmVpnService : VpnService() {

    @Volatile
    private var tunnel: CarPlayNcmTunnel? = null

    override fun onCreate() {
        super.onCreate()
        CarPlayNcmCoordinator.attach(this)
        startForeground(NOTIFICATION_ID, notification())
    }

    /**
     * A stop intent tears down the tunnel and ends the service; any other start, including a null
     * intent after a restart, keeps it sticky.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return if (intent?.action == ACTION_STOP) {
            closeTunnel()
            stopSelf()
            START_NOT_STICKY
        } else {
            START_STICKY
        }
    }

    /**
     * Establishes the TUN with the discovered address as a /64 plus fe80::/64 and ff00::/8 routes,
     * then builds and starts the tunnel; on failure whatever was created is closed before
     * rethrowing, so the field stays null.
     */
    @Synchronized
    internal fun openTunnel(usb: AppleUsbConnection, reuseExistingConnection: Boolean = false): CarPlayNcmTunnel {
        // Closing first keeps at most one tunnel on the USB link, and a failed open leaves none.
        closeTunnel()
        val usbManager = getSystemService(USB_SERVICE) as UsbManager
        // With reuseExistingConnection the identity comes from the connection alone, without the
        // UsbManager.
        val identity = if (reuseExistingConnection) {
            NcmUsbLink.discoverIdentity(usb, 0)
        } else {
            NcmUsbLink.discoverIdentity(usbManager, usb, 0)
        }
        val builder = Builder()
            .setSession("TM Auto Wired CarPlay")
            .setMtu(1500)
            .addAddress(identity.localAddressText, 64)
            .addRoute("fe80::", 64)

        // Sends the whole IPv6 multicast range into the TUN as well.
        builder.addRoute(IPV6_MULTICAST_PREFIX, IPV6_MULTICAST_PREFIX_LENGTH)
        // Only this app's traffic enters the VPN, and reads on the descriptor block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.addAllowedApplication(packageName)
            builder.setBlocking(true)
        }

        // establish returns null when the VPN is not approved or cannot be created, so that
        // becomes an error.
        val fd = builder.establish()
            ?: error("Android refused the wired CarPlay network; approve the TM Auto connection request")
        val created = try {
            val address = findScopedTunnelAddress(identity.localAddressBytes)
            CarPlayNcmTunnel(
                usbManager = usbManager,
                usb = usb,
                descriptor = fd,
                localAddress = address,
                identity = identity,
                reuseExistingConnection = reuseExistingConnection
            )
        } catch (error: Throwable) {
            runCatching { fd.close() }
            throw error
        }
        try {
            created.start()
            tunnel = created
            return created
        } catch (error: Throwable) {
            runCatching { created.close() }
            throw error
        }
    }

    @Synchronized
    internal fun closeTunnel() {
        runCatching { tunnel?.close() }
        tunnel = null
    }

    /**
     * Polls up to 20 times, 50 ms apart (about one second), since the address may appear only
     * after establish returns; matching compares raw bytes, so the scope is ignored, and the
     * returned address carries its interface scope.
     */
    private fun findScopedTunnelAddress(localAddressBytes: ByteArray): Inet6Address {
        repeat(20) {
            val matches = NetworkInterface.getNetworkInterfaces()
                ?.toList()
                .orEmpty()
                .asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { iface ->
                    iface.inetAddresses.toList().asSequence()
                        .filterIsInstance<Inet6Address>()
                        .filter { it.address.contentEquals(localAddressBytes) }
                        .map { iface to it }
                }
                .toList()
            // Prefer the TUN interface, otherwise any match that is not on a usb interface
            val candidate = matches.firstOrNull { it.first.name.startsWith("tun") }
                ?: matches.firstOrNull { !it.first.name.startsWith("usb") }
            if (candidate != null) return candidate.also {
                AppLog.i("CarPlay VPN link-local ready: interface=${it.first.name} ipv6=${it.second.hostAddress}")
            }.second
            Thread.sleep(50)
        }
        error("Android created the CarPlay TUN without its IPv6 address")
    }

    private fun notification(): Notification {
        return NotificationCompat.Builder(this, "headunit_service_v2")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.tm_carplay))
            .setContentText("USB")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    /**
     * Called when the VPN permission is taken away; the tunnel is torn down and the service stops.
     */
    override fun onRevoke() {
        AppLog.w("CarPlay wired network permission was revoked")
        closeTunnel()
        stopSelf()
    }

    override fun onDestroy() {
        closeTunnel()
        CarPlayNcmCoordinator.detach(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)

    companion object {
        private const val NOTIFICATION_ID = 75
        private const val IPV6_MULTICAST_PREFIX = "ff00::"
        private const val IPV6_MULTICAST_PREFIX_LENGTH = 8
        const val ACTION_START = "com.example.tmauto.carplay.ncm.START"
        const val ACTION_STOP = "com.example.tmauto.carplay.ncm.STOP"
    }
}
