/*
 * Relays IPv6 packets in both directions between an Android TUN file descriptor and a USB NCM
 * link. Frames from USB go through EthernetIpv6Bridge.accept, which may return a neighbor reply to
 * send back over USB and an IP packet to write to the TUN. Packets read from the TUN are wrapped
 * into Ethernet frames by wrapOutbound and sent over USB. After construction, start launches the
 * link, a TUN reader thread and a bootstrap thread that resends the startup frames until all are
 * accepted. The shared running flag gates every path, and close clears it only once.
 */
package com.evtavan.headunitrevived.carplay.ncm

import android.hardware.usb.UsbManager
import android.net.Network
import android.os.ParcelFileDescriptor
import com.evtavan.headunitrevived.carplay.usb.AppleUsbConnection
import com.evtavan.headunitrevived.utils.AppLog
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bridges the iPhone's USB CDC-NCM Ethernet link into an Android IPv6 TUN
 * interface.
 */
internal class CarPlayNcmTunnel(
    usbManager: UsbManager,
    usb: AppleUsbConnection,
    private val descriptor: ParcelFileDescriptor,
    override val localAddress: Inet6Address,
    identity: NcmNetworkIdentity,
    private val reuseExistingConnection: Boolean = false
) : CarPlayNcmLink {

    companion object {
        const val TUN_MTU = 1500
        // USB function index of the NCM interface used for all frames.
        const val USB_NCM_FUNCTION_INDEX = 0
        private const val IPV6_HEADER_SIZE = 40
        private const val UDP_NEXT_HEADER = 17
        private const val CARPLAY_CONTROL_PORT = 7000
        private const val TCP_NEXT_HEADER = 6
        private const val TCP_SYN_FLAG = 0x02
        private const val TCP_ACK_FLAG = 0x10
        private const val MDNS_PORT = 5353
        private const val MAX_MDNS_DIAGNOSTIC_PACKETS = 20
        private const val NCM_FAST_RETRY_ROUNDS = 12
        private const val NCM_FAST_RETRY_INTERVAL_MS = 200L
        private const val NCM_SLOW_RETRY_INTERVAL_MS = 750L
        const val LINK_LOCAL_PREFIX = "fe80::"
        const val LINK_LOCAL_PREFIX_LENGTH = 64
    }

    /**
     * Tries the address's scoped interface first, then a lookup by positive scope id, then the
     * text after '%' in the host address. For example, "fe80::1%ncm0" yields "ncm0". With no '%',
     * substringAfter returns "", which becomes null.
     */
    override val interfaceName: String? = localAddress.scopedInterface?.name
        ?: runCatching { localAddress.scopeId.takeIf { it > 0 }?.let { NetworkInterface.getByIndex(it)?.name } }.getOrNull()
        ?: localAddress.hostAddress?.substringAfter('%', "")?.takeIf { it.isNotBlank() }

    /**
     * Returns the interface default of false, so the control listener binds to the precise local
     * address.
     */
    override val wildcardControlListener: Boolean get() = super.wildcardControlListener

    /**
     * Null follows the interface contract for USB links.
     */
    override val androidNetwork: Network? = null

    /**
     * Starts true and is cleared only by close; every loop and callback checks it, and errors are
     * logged only while it is still set.
     */
    private val running = AtomicBoolean(true)
    /**
     * These flags log a message once each: compareAndSet lets only the first caller through.
     */
    private val neighborExchangeLogged = AtomicBoolean(false)
    private val tcpSynLogged = AtomicBoolean(false)
    private val tcpSynAckLogged = AtomicBoolean(false)
    /**
     * The counters keep counting, but only the first 20 packets in each direction are logged.
     */
    private val mdnsRxPackets = AtomicInteger(0)
    private val mdnsTxPackets = AtomicInteger(0)
    private val ethernet = EthernetIpv6Bridge(identity)
    /**
     * The 16 bytes of the ff02::fb mDNS group, compared against the IPv6 destination address at
     * bytes 24 to 39.
     */
    private val MDNS_IPV6_MULTICAST = byteArrayOf(
        0xff.toByte(), 0x02, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0xfb.toByte()
    )
    private val tunInput = FileInputStream(descriptor.fileDescriptor)
    private val tunOutput = FileOutputStream(descriptor.fileDescriptor)
    /**
     * Serializes write-and-flush pairs to the TUN so that packets from different frame callbacks
     * are not interleaved.
     */
    private val tunWriteLock = Any()

    /**
     * Written from the frame callback and read by the TUN reader thread, so it is volatile.
     */
    @Volatile private var activeNcm: NcmUsbLink? = null
    private var tunReader: Thread? = null
    private var bootstrapWriter: Thread? = null
    /**
     * The frame lambda reads this property, which init assigns right after link is built.
     */
    private lateinit var ncmLink: NcmUsbLink
    private val link: NcmUsbLink = NcmUsbLink(
        usbManager = usbManager,
        usb = usb,
        identity = identity,
        functionIndex = USB_NCM_FUNCTION_INDEX,
        reuseExistingConnection = reuseExistingConnection,
        onEthernetFrame = { frame -> onEthernetFrame(ncmLink, frame) }
    )

    init {
        ncmLink = link
    }

    @Throws(InterruptedException::class)
    fun start() {
        // Start the NCM link, the TUN reader and a background bootstrap writer.
        // The writer keeps retrying the startup frames until the iPhone accepts them.
        link.start()
        tunReader = Thread(::readTunLoop, "tm-carplay-ncm-tun").apply { isDaemon = true; start() }
        bootstrapWriter = Thread(::bootstrapNcmLink, "tm-carplay-ncm-bootstrap").apply { isDaemon = true; start() }
        AppLog.i("CarPlay NCM bridge retained while USB OUT becomes ready: ${localAddress.hostAddress}; ${if (reuseExistingConnection) "shared USB connection with USBMux" else "dedicated USB NCM connection"}")
    }

    override fun awaitProjectionReady(timeoutMs: Long, stableWindowMs: Long): Boolean =
        link.awaitStableNetworkConnection(timeoutMs, stableWindowMs)

    /**
     * Each round tries every startup frame with a 350 ms send timeout and returns once one round
     * has all of them accepted. Rounds 1 to 12 then wait 200 ms and later rounds wait 750 ms, so
     * round 12 waits 200 ms and round 13 waits 750 ms.
     */
    private fun bootstrapNcmLink() {
        val frames = ethernet.startupFrames()
        var round = 0
        while (running.get() && !Thread.currentThread().isInterrupted) {
            round++
            var sent = 0
            for (frame in frames) {
                // Checked before each frame so that close stops a round partway through.
                if (!running.get()) return
                if (link.trySendEthernet(frame, timeoutMs = 350)) sent++
            }
            AppLog.i("CarPlay NCM bootstrap round=$round accepted=$sent/${frames.size} function=${link.functionIndex} running=${running.get()}")
            if (sent == frames.size) {
                AppLog.i("CarPlay NCM IPv6 startup announcements accepted after round $round: DAD + Router Solicitation + unsolicited Neighbor Advertisement")
                return
            }
            if (round == 1) {
                AppLog.i("CarPlay NCM bootstrap is waiting in the background; iAP2 StartSession may now enable the iPhone USB network pipe")
            }
            val delay = if (round <= NCM_FAST_RETRY_ROUNDS) {
                NCM_FAST_RETRY_INTERVAL_MS
            } else {
                NCM_SLOW_RETRY_INTERVAL_MS
            }
            try {
                Thread.sleep(delay)
            } catch (e: InterruptedException) {
                // An interrupt from close during the sleep ends the bootstrap thread.
                return
            }
        }
    }

    private fun onEthernetFrame(link: NcmUsbLink, frame: ByteArray) {
        if (!running.get()) return
        val action = ethernet.accept(frame)
        action.immediateReply?.let { reply ->
            activeNcm = link
            if (neighborExchangeLogged.compareAndSet(false, true)) {
                AppLog.i("CarPlay NCM RX Neighbor Solicitation; TX Neighbor Advertisement via USB")
            }
            // A failed reply is only logged, so any IP packet in the same action is still
            // delivered.
            runCatching { link.sendEthernet(reply) }
                .onFailure { AppLog.w("CarPlay NCM neighbor reply failed on function ${link.functionIndex}: ${it.diagnosticText()}") }
        }
        action.ipPacket?.let { packet ->
            if (packet.isMdns()) {
                val count = mdnsRxPackets.incrementAndGet()
                if (count <= MAX_MDNS_DIAGNOSTIC_PACKETS) {
                    AppLog.i("CarPlay NCM RX mDNS multicast: packet=$count bytes=${packet.size} destination=ff02::fb:5353")
                }
            }
            // Matches a SYN without ACK sent to port 7000, and logs only the first one.
            if (packet.isTcpHandshake(destinationPort = CARPLAY_CONTROL_PORT, ack = false) &&
                tcpSynLogged.compareAndSet(false, true)
            ) {
                AppLog.i("CarPlay NCM RX TCP SYN :$CARPLAY_CONTROL_PORT")
            }
            // Writes the whole packet in one call under the lock; failures are logged only while
            // running.
            runCatching { synchronized(tunWriteLock) { tunOutput.write(packet); tunOutput.flush() } }
                .onFailure { error -> if (running.get()) AppLog.w("CarPlay NCM -> TUN failed: ${error.diagnosticText()}") }
        }
    }

    private fun readTunLoop() {
        // The reused buffer holds 1756 bytes. copyOf gives each packet its own array, because the
        // next read overwrites the buffer.
        val packet = ByteArray(TUN_MTU + 256)
        while (running.get()) {
            val read = try { tunInput.read(packet) } catch (e: Throwable) {
                if (running.get()) AppLog.w("CarPlay TUN read failed: ${e.diagnosticText()}")
                return
            }
            // Reads of zero or fewer bytes are skipped and the loop reads again.
            if (read <= 0) continue
            val ip = packet.copyOf(read)
            if (ip.isMdns()) {
                val count = mdnsTxPackets.incrementAndGet()
                if (count <= MAX_MDNS_DIAGNOSTIC_PACKETS) {
                    AppLog.i("CarPlay NCM TX mDNS multicast: packet=$count bytes=${ip.size} destination=ff02::fb:5353")
                }
            }
            if (ip.isTcpHandshake(sourcePort = CARPLAY_CONTROL_PORT, ack = true) &&
                tcpSynAckLogged.compareAndSet(false, true)
            ) {
                AppLog.i("CarPlay NCM TX TCP SYN-ACK :$CARPLAY_CONTROL_PORT")
            }
            // When wrapOutbound returns null, the packet is dropped.
            val frame = ethernet.wrapOutbound(ip) ?: continue
            val sent = runCatching { (activeNcm ?: ncmLink).sendEthernet(frame) }
            sent.onFailure {
                if (running.get()) AppLog.w("CarPlay TUN -> NCM failed: ${it.diagnosticText()}")
            }
        }
    }

    override fun close() {
        // compareAndSet makes close run once. Clearing running first keeps errors caused by the
        // shutdown from being logged.
        if (!running.compareAndSet(true, false)) return
        runCatching { link.close() }
        runCatching { descriptor.close() }
        bootstrapWriter?.interrupt()
        bootstrapWriter = null
        tunReader?.interrupt()
        tunReader = null
    }

    /**
     * Requires at least 54 bytes, IP version 6 and a next header of 6, so packets with extension
     * headers never match. The ports are read at bytes 40 to 43 and the TCP flags at byte 53. For
     * example, flags 0x12 (SYN+ACK) match ack=true, and 0x02 (SYN only) matches ack=false.
     */
    private fun ByteArray.isTcpHandshake(sourcePort: Int? = null, destinationPort: Int? = null, ack: Boolean): Boolean {
        if (size < IPV6_HEADER_SIZE + 14 || (this[0].toInt() ushr 4) != 6 ||
            (this[6].toInt() and 0xff) != TCP_NEXT_HEADER
        ) return false
        val sport = ((this[40].toInt() and 0xff) shl 8) or (this[41].toInt() and 0xff)
        val dport = ((this[42].toInt() and 0xff) shl 8) or (this[43].toInt() and 0xff)
        if (sourcePort != null && sport != sourcePort) return false
        if (destinationPort != null && dport != destinationPort) return false
        val flags = this[53].toInt() and 0xff
        return (flags and TCP_SYN_FLAG) != 0 && ((flags and TCP_ACK_FLAG) != 0) == ack
    }

    /**
     * Requires at least 48 bytes, IPv6, a UDP next header, the ff02::fb destination and
     * destination port 5353 read from bytes 42 to 43.
     */
    private fun ByteArray.isMdns(): Boolean {
        if (size < IPV6_HEADER_SIZE + 8 ||
            (this[0].toInt() ushr 4) != 6 ||
            (this[6].toInt() and 0xff) != UDP_NEXT_HEADER ||
            !copyOfRange(24, 40).contentEquals(MDNS_IPV6_MULTICAST)
        ) return false
        val destinationPort = ((this[42].toInt() and 0xff) shl 8) or (this[43].toInt() and 0xff)
        return destinationPort == MDNS_PORT
    }

    /**
     * Falls back to "(no message)" when the throwable has no message.
     */
    private fun Throwable.diagnosticText(): String = "${javaClass.simpleName}: ${message ?: "(no message)"}"
}
