/*
 * Runs a CDC-NCM Ethernet link to an iPhone from userspace. It picks the control and data
 * interfaces of one NCM function in USB configuration 6 and, when it opens its own connection,
 * takes them from the kernel driver. It negotiates NTB parameters with control transfers and then
 * switches the data interface to its active alternate setting. After start, up to three daemon
 * threads run: one reads bulk IN transfers and passes each decoded Ethernet frame to the callback,
 * one reads CDC notifications to track link state, and one logs counters every five seconds.
 * Outgoing frames are encoded with the negotiated layout and written one at a time under a lock;
 * the companion reads the iPhone's MAC address from descriptors before a link is built.
 */
package com.evtavan.headunitrevived.carplay.ncm

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import com.evtavan.headunitrevived.carplay.usb.AppleUsbConnection
import com.evtavan.headunitrevived.connection.UsbNative
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Userspace CDC-NCM link to the iPhone over Android USB Host.
 *
 * Unless an existing connection is reused, Android's CDC-NCM kernel driver is
 * detached from the control and data interfaces through NcmNativeUsb. The link
 * then runs the alternate setting 0 -> NTB16 -> alternate setting 1 sequence
 * itself. Bulk OUT goes through a libusb transport; bulk IN and CDC
 * notifications are read through UsbDeviceConnection.
 */
internal class NcmUsbLink(
    private val usbManager: UsbManager,
    private val usb: AppleUsbConnection,
    val functionIndex: Int,
    val identity: NcmNetworkIdentity,
    private val reuseExistingConnection: Boolean = false,
    private val onEthernetFrame: (ByteArray) -> Unit
) : Closeable {
    /**
     * Guards start so it can succeed only once, and is polled by every loop; close and a failed
     * start clear it, which is how the threads learn to stop.
     */
    private val running = AtomicBoolean(false)
    /**
     * Lets the first successful IN transfer be logged exactly once; logHealth also reports it as
     * the input-ready state.
     */
    private val inputReadyLogged = AtomicBoolean(false)
    /**
     * Same one-shot flag for the first complete OUT write.
     */
    private val outputReadyLogged = AtomicBoolean(false)
    /**
     * Each encoded transfer takes the next value through getAndIncrement, so concurrent senders
     * never get the same number.
     */
    private val txSequence = AtomicInteger(0)
    /**
     * Counts writes that returned something other than the full NTB length; thrown errors are not
     * counted here.
     */
    private val txFailureCount = AtomicInteger(0)
    /**
     * These counters are bumped by the sender and reader threads and only read by logHealth; the
     * max-latency fields go through updateMax.
     */
    private val txTransferCount = AtomicLong(0)
    private val txByteCount = AtomicLong(0)
    private val txMaxLatencyMs = AtomicLong(0)
    private val rxTransferCount = AtomicLong(0)
    private val rxByteCount = AtomicLong(0)
    private val rxFrameCount = AtomicLong(0)
    private val rxMaxLatencyMs = AtomicLong(0)
    private val rxTimeoutCount = AtomicLong(0)
    private val notificationCount = AtomicLong(0)
    private val notificationTimeoutCount = AtomicLong(0)
    // Prevent overlapping NCM OUT transfers
    private val txLock = Object()
    /**
     * Resolved during construction, so a missing configuration, function or data setting throws
     * IllegalStateException before any connection is opened.
     */
    private val endpoints = findEndpoints()
    /**
     * Written only by the notification thread and read by awaitStableNetworkConnection and
     * logHealth; it starts false, so nothing counts as stable before a NETWORK_CONNECTION
     * notification arrives.
     */
    @Volatile
    private var networkConnected = false
    /**
     * Elapsed-realtime milliseconds of the last NETWORK_CONNECTION notification; it is updated
     * even when the value repeats, so each notification restarts the stability window.
     */
    @Volatile
    private var networkStateChangedAt = 0L
    // Replaced by the negotiated layout in start().
    @Volatile
    private var txLayout = NcmCodec.TxLayout()
    /**
     * Set in start and cleared in releaseInterfaces; activeConnection throws once it is null,
     * which is how the loops see shutdown.
     */
    private var ncmConnection: UsbDeviceConnection? = null
    /**
     * True only when start opened the connection itself; it decides whether release reattaches the
     * kernel drivers and closes the fd.
     */
    private var ownsNcmConnection = false
    private var reader: Thread? = null
    private var notificationReader: Thread? = null
    private var healthReporter: Thread? = null
    /**
     * Assigned near the end of start only if wrapPrepared succeeds; every bulk OUT write goes
     * through it.
     */
    private var libUsbTransport: UsbNative? = null

    /**
     * Order matters: open or reuse the connection, detach drivers (owned only), claim interfaces,
     * set alt 1 then alt 0, negotiate NTB on alt 0, switch to alt 1, set the packet filter, wrap
     * libusb, then start the threads. Any failure clears running and undoes claims and detaches
     * through releaseInterfaces before the error is rethrown, so start can be retried.
     */
    @Throws(InterruptedException::class)
    fun start() {
        // A second call throws here without touching the open connection.
        check(running.compareAndSet(false, true)) { "CDC-NCM link is already running" }
        try {
            // A reused connection belongs to the session and is never closed here; a dedicated one
            // comes from openDevice, and a null result aborts start.
            val connection = if (reuseExistingConnection) {
                ownsNcmConnection = false
                usb.connection
            } else {
                ownsNcmConnection = true
                checkNotNull(usbManager.openDevice(usb.device)) {
                    "Could not open a dedicated iPhone NCM USB connection"
                }
            }.also {
                ncmConnection = it
            }
            // Both detach calls must return 0; the short sleep afterwards gives the driver time to
            // let go before the interfaces are claimed.
            if (!reuseExistingConnection) {
                val controlDetach = NcmNativeUsb.disconnectKernelDriver(connection.fileDescriptor, endpoints.control.id)
                val dataDetach = NcmNativeUsb.disconnectKernelDriver(connection.fileDescriptor, endpoints.dataActive.id)
                check(controlDetach == 0 && dataDetach == 0) {
                    "Could not detach Android CDC-NCM driver: control=$controlDetach data=$dataDetach"
                }
                AppLog.i(
                    "CarPlay detached Android CDC-NCM driver: control=${endpoints.control.id} " +
                        "data=${endpoints.dataActive.id}"
                )
                Thread.sleep(NCM_DRIVER_SETTLE_DELAY_MS)
            } else {
                AppLog.i(
                    "CarPlay NCM reusing active USB fd=${connection.fileDescriptor}; " +
                        "USBMux interface remains owned by the same session"
                )
            }
            // Both claims use force; the data interface is claimed through its alt-0 object, which
            // shares its interface number with the active setting.
            check(connection.claimInterface(endpoints.control, true)) {
                "Could not claim iPhone NCM control interface ${endpoints.control.id}"
            }
            check(connection.claimInterface(endpoints.dataInactive, true)) {
                "Could not claim iPhone NCM data interface ${endpoints.dataActive.id}"
            }
            AppLog.i(
                "CarPlay force-claimed CDC-NCM interfaces on fd=${connection.fileDescriptor}: " +
                    "control=${endpoints.control.id} data=${endpoints.dataActive.id}"
            )
            // Cycle the data interface through alt 1 and back to alt 0 before negotiation.
            check(connection.setInterface(endpoints.dataActive)) {
                "Could not select iPhone NCM data alternate setting 1 for reset"
            }
            // NTB negotiation happens on alt 0; alt 1 is activated afterwards.
            check(connection.setInterface(endpoints.dataInactive)) {
                "Could not reset iPhone NCM data interface to alternate setting 0"
            }
            // A reply shorter than 16 bytes gives NTB16-only defaults instead of failing.
            val parameters = readNcmParameters()
            check(parameters.supportsNtb16) {
                "iPhone CDC-NCM function does not advertise NTB16 support: formats=0x${parameters.formats.toString(16)}"
            }
            // SET_NTB_FORMAT is only sent when NTB32 is also advertised; a phone listing only
            // NTB16 gets no request, and a non-zero result aborts start.
            if (parameters.supportsNtb32) {
                setNtbFormat16()
            }
            // The phone's maximum is clamped to the local receive buffer, for example 32768
            // becomes 16384 and 0 becomes 64.
            val receiveNtbSize = parameters.phoneToHostMax
                .coerceIn(MIN_NTB_SIZE.toLong(), MAX_NTB_SIZE.toLong())
                .toInt()
            setNtbInputSize(receiveNtbSize)
            // Senders read the volatile layout, so frames encoded after this point use the
            // negotiated values.
            txLayout = parameters.liviCompatibleTxLayout()
            // Short pause after reconfiguring, before the data interface goes to alt 1.
            Thread.sleep(NCM_RECONFIGURE_DELAY_MS)
            check(connection.setInterface(endpoints.dataActive)) {
                "Could not activate iPhone NCM data alternate setting"
            }
            setEthernetPacketFilter()
            // A false return from wrapPrepared falls to error(), and the catch below releases
            // everything.
            libUsbTransport = UsbNative().takeIf {
                it.wrapPrepared(connection, endpoints.input.address, endpoints.output.address)
            } ?: error("Could not initialize libusb transport for iPhone NCM")
            AppLog.i(
                "CarPlay NCM initialized with explicit alt0/NTB16/alt1 sequence: " +
                    "data alt 0->${endpoints.dataActive.alternateSetting}, " +
                    "endpoints IN=0x${endpoints.input.address.toString(16)} " +
                    "OUT=0x${endpoints.output.address.toString(16)} " +
                    "NOTIFY=${endpoints.notification?.let { "0x${it.address.toString(16)}" } ?: "none"}; " +
                    "maxPacket IN=${endpoints.input.maxPacketSize} " +
                    "OUT=${endpoints.output.maxPacketSize} " +
                    "NOTIFY=${endpoints.notification?.maxPacketSize ?: 0}"
            )
            // Daemon threads do not keep the process alive; they stop on their own once running is
            // cleared.
            reader = Thread(::readLoop, "tm-carplay-ncm-rx").apply {
                isDaemon = true
                start()
            }
            // Without an interrupt IN endpoint no notification thread starts, networkConnected
            // stays false, and awaitStableNetworkConnection returns false at once.
            if (endpoints.notification != null) {
                notificationReader = Thread(::readNotificationLoop, "tm-carplay-ncm-notify").apply {
                    isDaemon = true
                    start()
                }
            } else {
                AppLog.w(
                    "CarPlay NCM control interface ${endpoints.control.id} has no CDC notification endpoint"
                )
            }
            healthReporter = Thread(::healthLoop, "tm-carplay-ncm-health").apply {
                isDaemon = true
                start()
            }
            AppLog.i(
                "CarPlay userspace NCM active: control=${endpoints.control.id} " +
                    "data=${endpoints.dataActive.id}/alt${endpoints.dataActive.alternateSetting} " +
                    "in=0x${endpoints.input.address.toString(16)} " +
                    "out=0x${endpoints.output.address.toString(16)} function=$functionIndex " +
                    "mac=${identity.macText} ipv6=${identity.localAddressText} " +
                    if (reuseExistingConnection) {
                        "sharedFd=${connection.fileDescriptor}"
                    } else {
                        "dedicatedFd=${connection.fileDescriptor}"
                    }
            )
        } catch (error: Throwable) {
            // Reset before release so no loop treats the teardown errors as live failures.
            running.set(false)
            releaseInterfaces()
            throw error
        }
    }

    /**
     * Does nothing when the link is not running; otherwise a false result from trySendEthernet
     * becomes an IllegalStateException, and exceptions from the write propagate unchanged.
     */
    fun sendEthernet(frame: ByteArray) {
        if (!running.get()) return
        check(trySendEthernet(frame)) {
            "CDC-NCM USB OUT is not ready: endpoint=0x${endpoints.output.address.toString(16)} " +
                "function=$functionIndex"
        }
    }

    /**
     * Polls until the link has reported connected for at least stableWindowMs. For example, with
     * timeout 2000 and window 500, a connect notification at 100 ms makes it return true at about
     * 600 ms. It returns false with no notification endpoint, on timeout, on interrupt or once
     * close runs. A negative timeout is treated as 0, so only one check is made.
     */
    fun awaitStableNetworkConnection(timeoutMs: Long, stableWindowMs: Long): Boolean {
        val notification = endpoints.notification
        if (notification == null) {
            AppLog.w("CarPlay NCM has no notification endpoint; cannot gate StartSession on CDC link state")
            return false
        }
        val started = SystemClock.elapsedRealtime()
        val deadline = started + timeoutMs.coerceAtLeast(0L)
        while (running.get() && !Thread.currentThread().isInterrupted) {
            val now = SystemClock.elapsedRealtime()
            val connected = networkConnected
            val stableFor = now - networkStateChangedAt
            if (connected && stableFor >= stableWindowMs) {
                AppLog.i(
                    "CarPlay NCM CDC link stable before StartSession: " +
                        "stable=${stableFor}ms waited=${now - started}ms"
                )
                return true
            }
            if (now >= deadline) break
            try {
                // Sleeps the poll interval but never past the deadline and at least 1 ms; with 7
                // ms left it sleeps 7.
                Thread.sleep(NETWORK_READY_POLL_INTERVAL_MS.coerceAtMost((deadline - now).coerceAtLeast(1L)))
            } catch (_: InterruptedException) {
                // The interrupt flag is restored so the caller still sees it after the false
                // result.
                Thread.currentThread().interrupt()
                break
            }
        }
        AppLog.w(
            "CarPlay NCM CDC link did not stabilize before StartSession: " +
                "connected=$networkConnected waited=${SystemClock.elapsedRealtime() - started}ms " +
                "notifications=${notificationCount.get()}"
        )
        return false
    }

    /**
     * Returns true only when the whole encoded NTB was written. Encoding and the sequence number
     * happen outside the lock, and only the write is serialized. A short or negative write returns
     * false and is counted; an exception is logged while running and always rethrown.
     */
    fun trySendEthernet(frame: ByteArray, timeoutMs: Int = USB_WRITE_TIMEOUT_MS): Boolean {
        if (!running.get()) return false
        val ntb = NcmCodec.encodeFrame(frame, txSequence.getAndIncrement(), txLayout)
        var latencyMs = 0L
        // Latency is measured inside the lock, so time spent waiting for another sender is not
        // included.
        val written = synchronized(txLock) {
            val startMs = SystemClock.elapsedRealtime()
            val result = try {
                writeNtb(ntb, timeoutMs)
            } catch (error: Throwable) {
                // Errors raised after close are not logged, but they are still rethrown.
                if (running.get()) {
                    AppLog.e(
                        "CarPlay NCM USB OUT error: " +
                            "endpoint=0x${endpoints.output.address.toString(16)} " +
                            "bytes=${ntb.size} timeout=${timeoutMs}ms function=$functionIndex",
                        error
                    )
                }
                throw error
            }
            latencyMs = SystemClock.elapsedRealtime() - startMs
            result
        }
        // Negative error codes and partial writes are both treated as a failed attempt.
        if (written != ntb.size) {
            val attempt = txFailureCount.incrementAndGet()
            // Logs attempts 1, 10, 20 and so on, so a stalled phone does not flood the log.
            if (attempt == 1 || attempt % TX_FAILURE_LOG_INTERVAL == 0) {
                AppLog.w(
                    "CarPlay NCM USB OUT waiting for iPhone: " +
                        "attempt=$attempt result=$written fd=${activeConnection().fileDescriptor} " +
                        "endpoint=0x${endpoints.output.address.toString(16)} bytes=${ntb.size} " +
                        "timeout=${timeoutMs}ms function=$functionIndex"
                )
            }
            return false
        }
        txTransferCount.incrementAndGet()
        txByteCount.addAndGet(written.toLong())
        txMaxLatencyMs.updateMax(latencyMs)
        if (outputReadyLogged.compareAndSet(false, true)) {
            AppLog.i(
                "CarPlay NCM USB OUT active via usbfs: " +
                    "endpoint=0x${endpoints.output.address.toString(16)} bytes=$written"
            )
        }
        return true
    }

    /**
     * Throws IllegalStateException when the transport has not been set up yet or has already been
     * released.
     */
    private fun writeNtb(ntb: ByteArray, timeoutMs: Int): Int {
        return checkNotNull(libUsbTransport) { "CDC-NCM libusb transport is unavailable" }
            .write(ntb, ntb.size, timeoutMs)
    }

    /**
     * Reads one transfer at a time into a buffer sized to the largest receive NTB that start
     * negotiates, and reuses that buffer for every read. Decoded frames go to onEthernetFrame on
     * this thread, in order, before the next read, so a slow callback delays reception.
     */
    private fun readLoop() {
        val buffer = ByteArray(MAX_NTB_SIZE)
        while (running.get()) {
            val startMs = SystemClock.elapsedRealtime()
            val read = try {
                activeConnection().bulkTransfer(
                    endpoints.input,
                    buffer,
                    buffer.size,
                    USB_READ_TIMEOUT_MS
                )
            } catch (error: Throwable) {
                if (running.get()) {
                    AppLog.e(
                        "CarPlay NCM USB IN error: " +
                            "endpoint=0x${endpoints.input.address.toString(16)} " +
                            "timeout=${USB_READ_TIMEOUT_MS}ms function=$functionIndex",
                        error
                    )
                }
                // After close, activeConnection throws because the connection is gone; with
                // running cleared the thread simply returns. Any other error ends the thread.
                if (!running.get()) return
                throw error
            }
            val latencyMs = SystemClock.elapsedRealtime() - startMs
            // Timeouts and negative results are counted together and the loop keeps reading.
            if (read <= 0) {
                rxTimeoutCount.incrementAndGet()
                continue
            }
            val frames = NcmCodec.decodeTransfer(buffer, read)
            rxTransferCount.incrementAndGet()
            rxByteCount.addAndGet(read.toLong())
            rxFrameCount.addAndGet(frames.size.toLong())
            rxMaxLatencyMs.updateMax(latencyMs)
            if (inputReadyLogged.compareAndSet(false, true)) {
                AppLog.i(
                    "CarPlay NCM USB IN active: " +
                        "endpoint=0x${endpoints.input.address.toString(16)} " +
                        "bytes=$read frames=${frames.size}"
                )
            }
            frames.forEach(onEthernetFrame)
        }
    }

    /**
     * Reads CDC notifications from the interrupt endpoint until running is cleared, and only
     * updates the link state for NETWORK_CONNECTION.
     */
    private fun readNotificationLoop() {
        val endpoint = endpoints.notification ?: return
        // At least 8 bytes, so a full notification header always fits even if maxPacketSize is
        // smaller.
        val buffer = ByteArray(endpoint.maxPacketSize.coerceAtLeast(CDC_NOTIFICATION_HEADER_SIZE))
        while (running.get()) {
            val read = try {
                activeConnection().bulkTransfer(
                    endpoint,
                    buffer,
                    buffer.size,
                    USB_NOTIFICATION_TIMEOUT_MS
                )
            } catch (error: Throwable) {
                if (running.get()) {
                    AppLog.e(
                        "CarPlay NCM CDC notification error: " +
                            "endpoint=0x${endpoint.address.toString(16)} " +
                            "timeout=${USB_NOTIFICATION_TIMEOUT_MS}ms function=$functionIndex",
                        error
                    )
                }
                if (!running.get()) return
                throw error
            }
            // Anything shorter than a header, including timeouts, is counted and skipped.
            if (read < CDC_NOTIFICATION_HEADER_SIZE) {
                notificationTimeoutCount.incrementAndGet()
                continue
            }
            // Standard CDC notification header: byte 1 is the notification code, then
            // little-endian wValue, wIndex and wLength at offsets 2, 4 and 6.
            val notification = buffer[1].toInt() and 0xff
            val value = readLe16(buffer, 2)
            val index = readLe16(buffer, 4)
            val length = readLe16(buffer, 6)
            val observations = notificationCount.incrementAndGet()
            // The timestamp is written before the flag. A non-zero wValue means connected and zero
            // means disconnected; other codes are only logged.
            if (notification == CDC_NETWORK_CONNECTION) {
                networkStateChangedAt = SystemClock.elapsedRealtime()
                networkConnected = value != 0
            }
            AppLog.i(
                "CarPlay NCM CDC notification #$observations: " +
                    "type=${cdcNotificationName(notification)} code=0x${notification.toString(16)} " +
                    "value=$value index=$index length=$length bytes=$read " +
                    "endpoint=0x${endpoint.address.toString(16)}"
            )
        }
    }

    /**
     * Logs every five seconds; interruption from close ends the thread at once, and the interrupt
     * flag is kept set.
     */
    private fun healthLoop() {
        while (running.get() && !Thread.currentThread().isInterrupted) {
            try {
                Thread.sleep(NCM_HEALTH_LOG_INTERVAL_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
            if (running.get()) {
                logHealth()
            }
        }
    }

    private fun logHealth() {
        AppLog.i(
            "CarPlay NCM health: " +
                "rx={count=${rxTransferCount.get()} bytes=${rxByteCount.get()} " +
                "frames=${rxFrameCount.get()} maxLatency=${rxMaxLatencyMs.get()}ms " +
                "timeouts=${rxTimeoutCount.get()}} tx={count=${txTransferCount.get()} " +
                "bytes=${txByteCount.get()} maxLatency=${txMaxLatencyMs.get()}ms " +
                "timeouts=${txFailureCount.get()}} " +
                "cdc={notifications=${notificationCount.get()} " +
                "timeouts=${notificationTimeoutCount.get()} " +
                "connected=$networkConnected} " +
                "inReady=${inputReadyLogged.get()} outReady=${outputReadyLogged.get()} " +
                "running=${running.get()}"
        )
    }

    /**
     * Lock-free maximum. With 12 stored and candidate 30 the CAS stores 30. If another thread
     * stored 40 first, the CAS fails, 40 is re-read, and the loop stops because 30 is not greater.
     */
    private fun AtomicLong.updateMax(candidate: Long) {
        var currentMax = get()
        while (candidate > currentMax && !compareAndSet(currentMax, candidate)) {
            currentMax = get()
        }
    }

    /**
     * Used only for log text.
     */
    private fun cdcNotificationName(notification: Int): String = when (notification) {
        CDC_NETWORK_CONNECTION -> "NETWORK_CONNECTION"
        CDC_RESPONSE_AVAILABLE -> "RESPONSE_AVAILABLE"
        CDC_CONNECTION_SPEED_CHANGE -> "CONNECTION_SPEED_CHANGE"
        else -> "UNKNOWN"
    }

    /**
     * Little-endian 16-bit read, for example bytes 0x34, 0x12 give 0x1234.
     */
    private fun readLe16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8)

    /**
     * Sends GET_NTB_PARAMETERS as a class IN request to the control interface. Each field is
     * parsed only if the reply covers it, and the result keeps only the format bits, the
     * phone-to-host maximum and the host-to-phone fields.
     */
    private fun readNcmParameters(): NcmParameters {
        val buffer = ByteArray(28)
        val read = activeConnection().controlTransfer(
            USB_CLASS_INTERFACE_IN,
            GET_NTB_PARAMETERS,
            0,
            endpoints.control.id,
            buffer,
            buffer.size,
            USB_CONTROL_TIMEOUT_MS
        )
        // Fewer than 16 bytes means even the phone-to-host block is incomplete, so fixed NTB16
        // defaults are used.
        if (read < 16) {
            AppLog.w(
                "CarPlay NCM GET_NTB_PARAMETERS returned $read; using NTB16 defaults"
            )
            return NcmParameters(
                formats = NTB_FORMAT_16_SUPPORTED,
                phoneToHostMax = MAX_NTB_SIZE.toLong(),
                hostToPhoneMax = MAX_NTB_SIZE.toLong(),
                hostToPhoneDivisor = DEFAULT_NDP_DIVISOR,
                hostToPhoneRemainder = DEFAULT_NDP_REMAINDER,
                hostToPhoneAlignment = DEFAULT_NDP_ALIGNMENT
            )
        }
        // All fields are little-endian. The first 16 bytes are guaranteed by the check above, so
        // these reads cannot underflow.
        val parameters = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
        val length = parameters.short.toInt() and 0xffff
        val formats = parameters.short.toInt() and 0xffff
        val phoneToHostMax = parameters.int.toLong() and 0xffff_ffffL
        val phoneToHostDivisor = parameters.short.toInt() and 0xffff
        val phoneToHostRemainder = parameters.short.toInt() and 0xffff
        val phoneToHostAlignment = parameters.short.toInt() and 0xffff
        // The 16-bit field at offset 14 is read and discarded only to advance to the host-to-phone
        // block.
        parameters.short
        // Each host-to-phone field is read only if the reply reaches it. With read equal to 22,
        // for example, only the maximum and divisor are set, and the remaining zeros are later
        // replaced by defaults or kept as a valid remainder of 0.
        val hostToPhoneMax = if (read >= 20) parameters.int.toLong() and 0xffff_ffffL else 0L
        val hostToPhoneDivisor = if (read >= 22) parameters.short.toInt() and 0xffff else 0
        val hostToPhoneRemainder = if (read >= 24) parameters.short.toInt() and 0xffff else 0
        val hostToPhoneAlignment = if (read >= 26) parameters.short.toInt() and 0xffff else 0
        val hostToPhoneDatagrams = if (read >= 28) parameters.short.toInt() and 0xffff else 0
        AppLog.i(
            "CarPlay NCM parameters: length=$length formats=0x${formats.toString(16)} " +
                "phoneToHost=max:$phoneToHostMax divisor:$phoneToHostDivisor " +
                "remainder:$phoneToHostRemainder alignment:$phoneToHostAlignment; " +
                "hostToPhone=max:$hostToPhoneMax divisor:$hostToPhoneDivisor " +
                "remainder:$hostToPhoneRemainder alignment:$hostToPhoneAlignment " +
                "datagrams:$hostToPhoneDatagrams"
        )
        // The phone-to-host divisor, remainder and alignment and the datagram count are only
        // logged here.
        return NcmParameters(
            formats = formats,
            phoneToHostMax = phoneToHostMax,
            hostToPhoneMax = hostToPhoneMax,
            hostToPhoneDivisor = hostToPhoneDivisor,
            hostToPhoneRemainder = hostToPhoneRemainder,
            hostToPhoneAlignment = hostToPhoneAlignment
        )
    }

    /**
     * Selects NTB16 through wValue with no data stage; a success result carries 0 bytes, so
     * anything else aborts start.
     */
    private fun setNtbFormat16() {
        val result = activeConnection().controlTransfer(
            USB_CLASS_INTERFACE_OUT,
            SET_NTB_FORMAT,
            NTB_FORMAT_16,
            endpoints.control.id,
            null,
            0,
            USB_CONTROL_TIMEOUT_MS
        )
        check(result == 0) { "CarPlay NCM SET_NTB_FORMAT(NTB16) failed: $result" }
        AppLog.i("CarPlay NCM SET_NTB_FORMAT: NTB16 accepted")
    }

    /**
     * Sends the receive NTB size as a 4-byte little-endian payload; all 4 bytes must be accepted.
     */
    private fun setNtbInputSize(size: Int) {
        val payload = ByteBuffer.allocate(Int.SIZE_BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(size)
            .array()
        val result = activeConnection().controlTransfer(
            USB_CLASS_INTERFACE_OUT,
            SET_NTB_INPUT_SIZE,
            0,
            endpoints.control.id,
            payload,
            payload.size,
            USB_CONTROL_TIMEOUT_MS
        )
        check(result == payload.size) { "CarPlay NCM SET_NTB_INPUT_SIZE($size) failed: $result" }
        AppLog.i("CarPlay NCM SET_NTB_INPUT_SIZE: $size bytes accepted")
    }

    /**
     * The filter bits travel in wValue with no data stage; anything but 0 aborts start.
     */
    private fun setEthernetPacketFilter() {
        val result = activeConnection().controlTransfer(
            USB_CLASS_INTERFACE_OUT,
            SET_ETHERNET_PACKET_FILTER,
            ETHERNET_PACKET_FILTER,
            endpoints.control.id,
            null,
            0,
            USB_CONTROL_TIMEOUT_MS
        )
        check(result == 0) { "CarPlay NCM SET_ETHERNET_PACKET_FILTER failed: $result" }
        AppLog.i(
            "CarPlay NCM SET_ETHERNET_PACKET_FILTER: " +
                "0x${ETHERNET_PACKET_FILTER.toString(16)} accepted"
        )
    }

    /**
     * Chooses configuration 6 and, inside it, the NCM function selected by functionIndex. The data
     * interface is taken to be the interface numbered one above the control interface. Its active
     * setting is the first alternate that has both bulk IN and OUT, and its inactive setting is
     * alt 0 of the same number.
     */
    private fun findEndpoints(): NcmEndpoints {
        val configuration = usb.device.let { device ->
            (0 until device.configurationCount)
                .map { device.getConfiguration(it) }
                .firstOrNull { it.id == 6 }
        } ?: error("iPhone CarPlay USB configuration 6 is unavailable")
        val interfaces = configuration.interfaces()
        // functionIndex counts NCM communication interfaces in id order; with ids 4 and 8, index 1
        // picks 8.
        val control = interfaces
            .filter { it.interfaceClass == UsbConstants.USB_CLASS_COMM && it.interfaceSubclass == NCM_INTERFACE_SUBCLASS }
            .sortedBy { it.id }
            .getOrNull(functionIndex)
            ?: error("iPhone CDC-NCM function $functionIndex is unavailable")
        // Every alternate setting of the data interface appears as its own UsbInterface with the
        // same id.
        val dataCandidates = interfaces
            .filter {
                it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA &&
                    it.id == control.id + 1
            }
        val data = dataCandidates
            .firstOrNull { candidate ->
                candidate.endpoints().any {
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        it.direction == UsbConstants.USB_DIR_IN
                } &&
                    candidate.endpoints().any {
                        it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            it.direction == UsbConstants.USB_DIR_OUT
                    }
            }
            ?: error("iPhone CDC-NCM data alternate setting is unavailable")
        // Must be alt 0 of the same interface number, so a function without an alt-0 data setting
        // is rejected.
        val dataInactive = dataCandidates
            .firstOrNull { it.id == data.id && it.alternateSetting == 0 }
            ?: error("iPhone CDC-NCM inactive alternate setting is unavailable")
        return NcmEndpoints(
            control = control,
            dataInactive = dataInactive,
            dataActive = data,
            input = data.endpoints().first {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    it.direction == UsbConstants.USB_DIR_IN
            },
            output = data.endpoints().first {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    it.direction == UsbConstants.USB_DIR_OUT
            },
            notification = control.endpoints().firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_INT &&
                    it.direction == UsbConstants.USB_DIR_IN
            }
        )
    }

    /**
     * Clears running first so loops and error logging see shutdown, then interrupts the threads
     * without joining them and releases the interfaces. A repeated call finds no connection and
     * does nothing further.
     */
    override fun close() {
        running.set(false)
        reader?.interrupt()
        reader = null
        notificationReader?.interrupt()
        notificationReader = null
        healthReporter?.interrupt()
        healthReporter = null
        releaseInterfaces()
    }

    /**
     * Undoes start: it closes the libusb wrapper first, returns the data interface to alt 0, and
     * releases both interfaces. Every step is wrapped in runCatching, so one failure does not stop
     * the rest.
     */
    private fun releaseInterfaces() {
        val connection = ncmConnection ?: return
        runCatching { libUsbTransport?.close() }
        libUsbTransport = null
        runCatching { connection.setInterface(endpoints.dataInactive) }
        runCatching { connection.releaseInterface(endpoints.dataInactive) }
        runCatching { connection.releaseInterface(endpoints.control) }
        // Only a connection opened here gets its kernel drivers reattached and is closed; a shared
        // connection stays open for the session that owns it.
        if (ownsNcmConnection) {
            runCatching { NcmNativeUsb.reconnectKernelDriver(connection.fileDescriptor, endpoints.control.id) }
            runCatching { NcmNativeUsb.reconnectKernelDriver(connection.fileDescriptor, endpoints.dataActive.id) }
            runCatching { connection.close() }
        }
        ownsNcmConnection = false
        ncmConnection = null
    }

    /**
     * Throws IllegalStateException before start or after release.
     */
    private fun activeConnection(): UsbDeviceConnection =
        checkNotNull(ncmConnection) { "CDC-NCM USB connection is closed" }

    private fun UsbConfiguration.interfaces(): List<UsbInterface> =
        (0 until interfaceCount).map(::getInterface)

    private fun UsbInterface.endpoints(): List<UsbEndpoint> =
        (0 until endpointCount).map(::getEndpoint)

    /**
     * dataInactive and dataActive are the alt-0 and bulk-capable alternates of the same interface
     * number; input and output belong to dataActive.
     */
    internal data class NcmEndpoints(
        val control: UsbInterface,
        val dataInactive: UsbInterface,
        val dataActive: UsbInterface,
        val input: UsbEndpoint,
        val output: UsbEndpoint,
        val notification: UsbEndpoint?
    )

    /**
     * Holds the negotiated values; only the format bits, the phone-to-host maximum and the
     * host-to-phone fields are kept.
     */
    private data class NcmParameters(
        val formats: Int,
        val phoneToHostMax: Long,
        val hostToPhoneMax: Long,
        val hostToPhoneDivisor: Int,
        val hostToPhoneRemainder: Int,
        val hostToPhoneAlignment: Int
    ) {
        // Bit 0 of the formats field marks NTB16 support and bit 1 marks NTB32.
        val supportsNtb16: Boolean
            get() = formats and NTB_FORMAT_16_SUPPORTED != 0

        val supportsNtb32: Boolean
            get() = formats and NTB_FORMAT_32_SUPPORTED != 0

        // Turns the host-to-phone parameters into the layout used when encoding OUT transfers.
        // Invalid values fall back to the defaults, and the maximum is clamped into 64..65535.
        fun liviCompatibleTxLayout(): NcmCodec.TxLayout {
            val divisor = hostToPhoneDivisor.takeIf(::validAlignment) ?: DEFAULT_NDP_DIVISOR
            // The remainder applies to the whole Ethernet frame, so the header
            // length is added to the advertised payload remainder.
            val remainder = (hostToPhoneRemainder.takeIf { it in 0 until divisor }
                ?: DEFAULT_NDP_REMAINDER)
                .let { (it + ETHERNET_HEADER_LENGTH) and (divisor - 1) }
            // An alignment that is not a power of two of at least 4 falls back to 4.
            val alignment = hostToPhoneAlignment.takeIf(::validAlignment) ?: DEFAULT_NDP_ALIGNMENT
            // For example, a reply too short to carry the maximum gives 0, which becomes 64, and
            // 0x20000 becomes 65535.
            val size = hostToPhoneMax.coerceIn(
                MIN_NTB_SIZE.toLong(),
                0xffff.toLong()
            ).toInt()
            // Worked example: divisor 4 and advertised remainder 0 give (0 + 14) and 3 = 2 for the
            // whole frame; the log turns it back as (2 - 14) and 3 = 0.
            AppLog.i(
                "CarPlay NCM LIVI TX layout: max=$size divisor=$divisor " +
                    "advertisedPayloadRemainder=${(remainder - ETHERNET_HEADER_LENGTH) and (divisor - 1)} " +
                    "wholeFrameRemainder=$remainder ndpAlignment=$alignment"
            )
            return NcmCodec.TxLayout(size, divisor, remainder, alignment)
        }

        // Power of two of at least 4, which makes masking with divisor - 1 equal to a modulo; 8
        // passes, while 12 and 2 fail.
        private fun validAlignment(value: Int): Boolean =
            value >= MIN_NDP_ALIGNMENT && value.countOneBits() == 1
    }

    /**
     * Request codes, timeouts and limits shared by the link and the identity lookup.
     */
    companion object {
        const val USB_REQUEST_GET_DESCRIPTOR = 0x06
        const val USB_DESCRIPTOR_TYPE_STRING = 0x03
        const val USB_DESCRIPTOR_TYPE_INTERFACE = 0x04
        const val USB_DESCRIPTOR_TYPE_CS_INTERFACE = 0x24
        const val USB_DESCRIPTOR_SUBTYPE_ETHERNET = 0x0f
        const val USB_STANDARD_DEVICE_IN = 0x80
        // Fallback string-descriptor language ID (US English).
        const val DEFAULT_LANGUAGE_ID = 0x0409
        const val NCM_INTERFACE_SUBCLASS = 13
        const val SET_ETHERNET_PACKET_FILTER = 0x43
        const val ETHERNET_PACKET_FILTER = 0x0e
        const val GET_NTB_PARAMETERS = 0x80
        const val SET_NTB_FORMAT = 0x84
        const val SET_NTB_INPUT_SIZE = 0x86
        /**
         * bmRequestType for class requests to an interface, host to device; the IN value below is
         * the device-to-host form.
         */
        const val USB_CLASS_INTERFACE_OUT = 0x21
        const val USB_CLASS_INTERFACE_IN = 0xa1
        const val NTB_FORMAT_16 = 0
        const val NTB_FORMAT_16_SUPPORTED = 1
        const val NTB_FORMAT_32_SUPPORTED = 2
        const val DEFAULT_NDP_DIVISOR = 4
        const val DEFAULT_NDP_REMAINDER = 0
        const val DEFAULT_NDP_ALIGNMENT = 4
        const val MIN_NDP_ALIGNMENT = 4
        /**
         * Added to the payload remainder because the remainder is applied to whole frames, which
         * start with this header.
         */
        const val ETHERNET_HEADER_LENGTH = 14
        /**
         * Size of the receive buffer and upper bound for the negotiated receive NTB size.
         */
        const val MAX_NTB_SIZE = 16384

        const val MIN_NTB_SIZE = 0x40
        const val USB_BOOTSTRAP_WRITE_TIMEOUT_MS = 350
        const val USB_CONTROL_TIMEOUT_MS = 2000
        const val USB_WRITE_TIMEOUT_MS = 2000
        const val USB_READ_TIMEOUT_MS = 1000
        const val USB_NOTIFICATION_TIMEOUT_MS = 1000
        /**
         * Length of a CDC notification header; shorter reads are ignored.
         */
        const val CDC_NOTIFICATION_HEADER_SIZE = 8
        const val CDC_NETWORK_CONNECTION = 0x00
        const val CDC_RESPONSE_AVAILABLE = 0x01
        const val CDC_CONNECTION_SPEED_CHANGE = 0x2a
        const val NCM_HEALTH_LOG_INTERVAL_MS = 5000L
        const val NCM_DRIVER_SETTLE_DELAY_MS = 20L
        const val NCM_RECONFIGURE_DELAY_MS = 15L
        const val NETWORK_READY_POLL_INTERVAL_MS = 20L
        const val TX_FAILURE_LOG_INTERVAL = 10

        /**
         * Opens a separate connection just for the lookup and closes it in finally, even when the
         * lookup fails. Failures from error and check surface as IllegalStateException.
         */
        @Throws(IOException::class)
        fun discoverIdentity(
            usbManager: UsbManager,
            usb: AppleUsbConnection,
            functionIndex: Int = 0
        ): NcmNetworkIdentity {
            val connection = usbManager.openDevice(usb.device)
                ?: error("Could not open iPhone to read the CDC-NCM identity")
            return try {
                discoverIdentity(connection, usb, functionIndex)
            } finally {
                connection.close()
            }
        }

        /**
         * Uses the session's existing connection and leaves it open.
         */
        @Throws(IOException::class)
        fun discoverIdentity(usb: AppleUsbConnection, functionIndex: Int = 0): NcmNetworkIdentity {
            return discoverIdentity(usb.connection, usb, functionIndex)
        }

        /**
         * Finds the control interface the same way findEndpoints does, reads the MAC string index
         * from the raw descriptors, fetches that string in the device's language and parses 12 hex
         * characters into 6 bytes.
         */
        @Throws(IOException::class)
        private fun discoverIdentity(
            connection: UsbDeviceConnection,
            usb: AppleUsbConnection,
            functionIndex: Int
        ): NcmNetworkIdentity {
            val configuration = usb.device.let { device ->
                (0 until device.configurationCount)
                    .map { device.getConfiguration(it) }
                    .firstOrNull { it.id == 6 }
            } ?: error("iPhone CarPlay USB configuration 6 is unavailable")
            val control = (0 until configuration.interfaceCount)
                .map { configuration.getInterface(it) }
                .filter {
                    it.interfaceClass == UsbConstants.USB_CLASS_COMM &&
                        it.interfaceSubclass == NCM_INTERFACE_SUBCLASS
                }
                .sortedBy { it.id }
                .getOrNull(functionIndex)
                ?: error("iPhone CDC-NCM function $functionIndex is unavailable")

            // With no raw descriptors the search sees an empty array, returns 0, and the check
            // below fails.
            val descriptors = connection.rawDescriptors ?: ByteArray(0)
            // The MAC string index comes from the Ethernet Networking functional
            // descriptor of the selected CDC interface.
            val macIndex = descriptors.findEthernetMacStringIndex(control.id)
            check(macIndex > 0) {
                "iPhone CDC-NCM interface ${control.id} did not publish an Ethernet MAC string"
            }
            val languageId = readLanguageId(connection)
            // Keeps only hex characters, in either case, so separators drop out; exactly 12 must
            // remain.
            val macText = readUsbString(connection, macIndex, languageId)
                .filter { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
            check(macText.length == 12) {
                "iPhone CDC-NCM MAC string $macIndex is invalid: '$macText'"
            }
            // Each pair of characters is parsed as one base-16 byte, in order.
            val iPhoneMac = ByteArray(6) { index ->
                macText.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
            return NcmNetworkIdentity(iPhoneMac).also {
                AppLog.i(
                    "CarPlay NCM descriptor identity: control=${control.id} " +
                        "string=$macIndex language=0x${languageId.toString(16)} " +
                        "mac=${it.macText} ipv6=${it.localAddressText}"
                )
            }
        }

        /**
         * Walks the descriptor chain by each entry's length byte, remembering the most recent
         * interface number. It returns the string index from the first Ethernet functional
         * descriptor that follows the requested interface, or 0 if none is found or the chain is
         * malformed.
         */
        private fun ByteArray.findEthernetMacStringIndex(controlInterfaceId: Int): Int {
            var activeInterfaceId = -1
            var offset = 0
            while (offset + 2 <= size) {
                val length = this[offset].toInt() and 0xff
                val type = this[offset + 1].toInt() and 0xff
                // A length below 2 or past the array end would loop forever or overrun, so the
                // walk stops there.
                if (length < 2 || offset + length > size) break
                // Byte 2 of an interface descriptor is its number; later class-specific
                // descriptors belong to it.
                if (type == USB_DESCRIPTOR_TYPE_INTERFACE && length >= 4) {
                    activeInterfaceId = this[offset + 2].toInt() and 0xff
                } else if (
                    type == USB_DESCRIPTOR_TYPE_CS_INTERFACE &&
                    length >= 4 &&
                    activeInterfaceId == controlInterfaceId &&
                    this[offset + 2].toInt() and 0xff == USB_DESCRIPTOR_SUBTYPE_ETHERNET
                ) {
                    // Byte 3 of the Ethernet functional descriptor holds the string index of the
                    // MAC address.
                    return this[offset + 3].toInt() and 0xff
                }
                offset += length
            }
            return 0
        }

        /**
         * String descriptor 0 lists language IDs; the first one, at bytes 2 and 3, is used, or the
         * default when the reply is short or not a string descriptor.
         */
        private fun readLanguageId(connection: UsbDeviceConnection): Int {
            val response = ByteArray(4)
            val read = connection.controlTransfer(
                USB_STANDARD_DEVICE_IN,
                USB_REQUEST_GET_DESCRIPTOR,
                (USB_DESCRIPTOR_TYPE_STRING shl 8) or 0,
                0,
                response,
                response.size,
                USB_CONTROL_TIMEOUT_MS
            )
            return if (read >= 4 && response[1].toInt() and 0xff == USB_DESCRIPTOR_TYPE_STRING) {
                (response[2].toInt() and 0xff) or ((response[3].toInt() and 0xff) shl 8)
            } else {
                DEFAULT_LANGUAGE_ID
            }
        }

        /**
         * Reads up to 64 bytes, so at most 31 UTF-16 characters. The descriptor's own length is
         * clamped to what was actually read before decoding from byte 2 onward.
         */
        private fun readUsbString(
            connection: UsbDeviceConnection,
            index: Int,
            languageId: Int
        ): String {
            val response = ByteArray(64)
            val read = connection.controlTransfer(
                USB_STANDARD_DEVICE_IN,
                USB_REQUEST_GET_DESCRIPTOR,
                (USB_DESCRIPTOR_TYPE_STRING shl 8) or index,
                languageId,
                response,
                response.size,
                USB_CONTROL_TIMEOUT_MS
            )
            check(read >= 2 && response[1].toInt() and 0xff == USB_DESCRIPTOR_TYPE_STRING) {
                "Could not read iPhone USB string descriptor $index ($read)"
            }
            val length = (response[0].toInt() and 0xff).coerceAtMost(read)
            return String(response.copyOfRange(2, length), Charset.forName("UTF-16LE"))
        }
    }
}
