package com.evtavan.headunitrevived.carplay.iap2

import com.evtavan.headunitrevived.carplay.mfi.MfiSigner
import com.evtavan.headunitrevived.utils.AppLog
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Speaks the iAP2 link layer over a byte stream. startAndAuthenticate must finish before any other
 * public call, because sendMessage refuses to write until negotiation has set normal.
 */
class Iap2Link(
    input: InputStream,
    private val output: OutputStream,
    private val signer: MfiSigner,
    private val wirelessIdentification: WirelessIdentification? = null,
) : Closeable {
    private val dataInput = DataInputStream(input)
    /**
     * The first SYN carries this sequence, and negotiation never advances it. sendMessage
     * increments it before every control message, wrapping within 0..255.
     */
    private var sendSequence = 0x63
    private var lastReceivedSequence = 0
    /**
     * Holds control-session payload bytes that do not yet form a whole control message, plus any
     * bytes left after one. A message can span packets, and a packet can hold the start of the
     * next message.
     */
    private val csmBytes = ByteArrayOutputStream()
    private val closed = AtomicBoolean(false)
    /**
     * lastControlMessageId, lastControlMessageSequence and startSessionAcknowledged are read in
     * readPacket. That can run on the thread pumping the control channel while another thread
     * calls sendMessage.
     */
    @Volatile
    private var lastControlMessageId = -1
    @Volatile
    private var lastControlMessageSequence = -1
    private val startSessionAcknowledged = AtomicBoolean(false)
    private var normal = false

    fun startAndAuthenticate() {
        negotiate()
        identify()
        authenticate()
    }

    private fun negotiate() {
        // Three-byte entries whose first bytes 0x0a, 0x0b and 0x0c match CONTROL_SESSION,
        // EA_SESSION and FILE_SESSION.
        val sessions = byteArrayOf(0x0a, 0x00, 0x02, 0x0b, 0x02, 0x01, 0x0c, 0x01, 0x02)
        // 10 fixed bytes plus 9 session bytes gives a 19-byte SYN payload.
        val payload = ByteBuffer.allocate(10 + sessions.size).order(ByteOrder.BIG_ENDIAN)
            .put(0x01)
            .put(0x04)
            .putShort(0xffff.toShort())
            .putShort(0)
            .putShort(0)
            .put(0)
            .put(0)
            .put(sessions)
            .array()

        // Up to eight rounds, each resending the same SYN. A SYN from the peer is acknowledged but
        // does not end negotiation; only a packet with ACK set does. The same packet can do both.
        repeat(8) {
            writePacket(CONTROL_SYN, sendSequence, 0, payload)
            val packet = readPacket()
            if (packet.control and CONTROL_SYN != 0) {
                lastReceivedSequence = packet.sequence
                writePacket(CONTROL_ACK, sendSequence, 0, null)
            }
            if (packet.control and CONTROL_ACK != 0) {
                normal = true
                AppLog.i("CarPlay iAP2 link negotiated")
                return
            }
        }
        error("iPhone did not complete iAP2 link negotiation")
    }

    private fun identify() {
        while (true) {
            // Messages other than the three handled ids are logged and ignored. The loop only ends
            // on acceptance or by throwing on rejection.
            val message = readMessage() ?: continue
            when (message.id) {
                START_IDENTIFICATION -> sendMessage(IDENTIFICATION_INFORMATION, identificationParameters())
                IDENTIFICATION_ACCEPTED -> {
                    AppLog.i("CarPlay iAP2 identification accepted")
                    return
                }
                IDENTIFICATION_REJECTED -> {
                    // The rejection carries the offending fields as parameter ids. Only the ids
                    // are logged, as four-digit hex in ascending order, e.g. "0x0006, 0x000d".
                    val flaggedParams = message.parameters.keys.sorted()
                        .joinToString(", ") { "0x" + Integer.toHexString(it).padStart(4, '0') }
                    AppLog.e("CarPlay iAP2 identification rejected; flagged fields=[$flaggedParams]")
                    error("iPhone rejected CarPlay accessory identification" +
                        if (flaggedParams.isNotEmpty()) " (fields: $flaggedParams)" else "")
                }
                else -> AppLog.i("CarPlay iAP2 pre-identification message 0x" +
                    Integer.toHexString(message.id))
            }
        }
    }

    private fun authenticate() {
        while (true) {
            val message = readMessage() ?: continue
            when (message.id) {
                REQUEST_AUTH_CERTIFICATE -> {
                    sendMessage(AUTH_CERTIFICATE, listOf(parameter(0, signer.certificate())))
                }
                REQUEST_AUTH_CHALLENGE -> {
                    // The challenge is the first value of parameter 0. An absent parameter aborts
                    // authentication rather than signing nothing.
                    val challenge = message.first(0) ?: error("MFi challenge is missing")
                    sendMessage(AUTH_RESPONSE, listOf(parameter(0, signer.sign(challenge))))
                }
                AUTH_FAILED -> error("iPhone rejected MFi authentication")
                AUTH_SUCCEEDED -> {
                    AppLog.i("CarPlay iAP2 MFi authentication succeeded")
                    return
                }
                else -> AppLog.i("CarPlay iAP2 authentication message 0x" + Integer.toHexString(message.id))
            }
        }
    }

    internal fun waitForCarPlayAvailability(): CarPlayAvailability {
        while (true) {
            val message = readMessage() ?: continue
            if (message.id != CARPLAY_AVAILABILITY) {
                AppLog.i("CarPlay iAP2 waiting for availability; received 0x" +
                    Integer.toHexString(message.id))
                continue
            }
            // Parameter 0 nests the wired group and parameter 1 the wireless group. A missing
            // group becomes an empty map, which reads as not available with no transport
            // identifier.
            val legacy = message.first(0)?.let(::parseParameters).orEmpty()
            val wireless = message.first(1)?.let(::parseParameters).orEmpty()
            val availability = CarPlayAvailability(
                wiredAvailable = legacy.booleanParameter(0),
                usbTransportIdentifier = legacy.stringParameter(1),
                wirelessAvailable = wireless.booleanParameter(0),
                bluetoothTransportIdentifier = wireless.stringParameter(1),
            )
            AppLog.i(
                "CarPlay availability: wired=${availability.wiredAvailable} " +
                    "usbTransport=${availability.usbTransportIdentifier ?: "none"} " +
                    "wireless=${availability.wirelessAvailable} " +
                    "bluetoothTransport=${availability.bluetoothTransportIdentifier ?: "none"}"
            )
            return availability
        }
    }

    fun startCarPlay(
        wiredAddresses: List<String>,
        wirelessAddresses: List<String>,
        port: Int,
        deviceIdentifier: String,
        pairingIdentifier: String,
    ) {
        // At least one list must be non-empty; either may be empty on its own. An empty list omits
        // its parameter entirely instead of sending an empty group.
        if (wiredAddresses.isEmpty() && wirelessAddresses.isEmpty()) {
            throw IllegalArgumentException("CarPlay requires at least one control address")
        }
        val addressesParameter = buildList {
            if (wiredAddresses.isNotEmpty()) add(parameter(0, encodedAddresses(wiredAddresses)))
            if (wirelessAddresses.isNotEmpty()) add(parameter(1, encodedAddresses(wirelessAddresses)))
        }
        AppLog.i(
            "CarPlay start session: wired=$wiredAddresses wireless=$wirelessAddresses " +
                "port=$port deviceIdentifier=$deviceIdentifier sourceVersion=$CARPLAY_SOURCE_VERSION"
        )
        sendMessage(
            CARPLAY_START_SESSION,
            addressesParameter + listOf(
                parameter(2, uint32(port)),
                parameter(3, cString(deviceIdentifier)),
                parameter(4, cString(pairingIdentifier)),
                parameter(5, cString(CARPLAY_SOURCE_VERSION)),
            )
        )
        AppLog.i("CarPlay start session sent")
    }

    private fun encodedAddresses(addresses: List<String>): ByteArray {
        val output = ByteArrayOutputStream()
        // Each address becomes its own nested parameter 0 holding a NUL-terminated string, so the
        // receiver can split the list.
        addresses.forEach { output.write(parameter(0, cString(it))) }
        return output.toByteArray()
    }

    internal fun maintainPostStartControlChannel(keepRunning: () -> Boolean) {
        AppLog.i("CarPlay iAP2 post-start control pump active")
        try {
            // keepRunning is checked only between messages. A blocked read returns only when data
            // arrives or close() makes the stream fail.
            while (!closed.get() && keepRunning()) {
                val message = readMessage() ?: continue
                AppLog.i("CarPlay iAP2 post-start message 0x" + Integer.toHexString(message.id).padStart(4, '0'))
            }
        } catch (error: Throwable) {
            // A failure after close() or after keepRunning turns false is the normal way out of a
            // blocked read, so it is not logged as a warning.
            if (!closed.get() && keepRunning()) {
                AppLog.w("CarPlay iAP2 post-start control pump stopped: ${error.javaClass.simpleName}: ${error.message}")
            }
        } finally {
            AppLog.i("CarPlay iAP2 post-start control pump stopped")
        }
    }

    internal fun waitForWirelessCarPlay(
        ssid: String,
        passphrase: String,
        channel: Int,
        securityType: Int,
    ): CarPlayAvailability {
        // Returns only once a CarPlay availability message reports wireless available. Any number
        // of Wi-Fi configuration requests are answered in the meantime.
        while (true) {
            val message = readMessage() ?: continue
            when (message.id) {
                CARPLAY_AVAILABILITY -> {
                    val legacy = message.first(0)?.let(::parseParameters).orEmpty()
                    val wireless = message.first(1)?.let(::parseParameters).orEmpty()
                    val availability = CarPlayAvailability(
                        legacy.booleanParameter(0),
                        legacy.stringParameter(1),
                        wireless.booleanParameter(0),
                        wireless.stringParameter(1),
                    )
                    AppLog.i(
                        "CarPlay wireless availability: available=${availability.wirelessAvailable} " +
                            "transport=${availability.bluetoothTransportIdentifier ?: "none"}"
                    )
                    if (availability.wirelessAvailable) return availability
                }
                WIRELESS_CARPLAY_UPDATE -> {
                    // Status is the first byte of parameter 0, read as unsigned; "unknown" when
                    // the parameter or its value is empty.
                    val status = message.first(0)?.firstOrNull()?.toInt()?.and(0xff)
                    AppLog.i("CarPlay wireless status update: ${status ?: "unknown"}")
                }
                REQUEST_ACCESSORY_WIFI_CONFIGURATION_INFORMATION -> {
                    AppLog.i("CarPlay wireless: iPhone requested accessory Wi-Fi configuration")
                    sendMessage(
                        ACCESSORY_WIFI_CONFIGURATION_INFORMATION,
                        listOf(
                            parameter(1, cString(ssid)),
                            parameter(2, cString(passphrase)),
                            parameter(3, byteArrayOf(securityType.toByte())),
                            parameter(4, byteArrayOf(channel.toByte())),
                        )
                    )
                    AppLog.i("CarPlay wireless: Wi-Fi configuration sent (ssid=$ssid channel=$channel security=$securityType)")
                }
                else -> AppLog.i("CarPlay wireless bootstrap message 0x" + Integer.toHexString(message.id))
            }
        }
    }

    fun startWirelessCarPlay(
        ssid: String,
        passphrase: String,
        channel: Int,
        securityType: Int,
        addresses: List<String>,
        port: Int,
        deviceIdentifier: String,
        pairingIdentifier: String,
    ) {
        // Exactly one address is accepted, and addresses.single() below relies on that check.
        if (addresses.size != 1) {
            throw IllegalArgumentException("Wireless CarPlay requires one display address")
        }
        if (pairingIdentifier.isBlank()) {
            throw IllegalArgumentException("Wireless CarPlay requires an AirPlay pairing identifier")
        }
        // The field ids here (SSID 0, passphrase 1, channel 2) differ from those used in the Wi-Fi
        // configuration reply (SSID 1, passphrase 2, security 3, channel 4).
        val wirelessConfiguration = joinToByteArray(
            listOf(
                parameter(0, cString(ssid)),
                parameter(1, cString(passphrase)),
                parameter(2, byteArrayOf(channel.toByte())),
                parameter(3, cString(addresses.single())),
                parameter(4, byteArrayOf(securityType.toByte())),
            )
        )
        AppLog.i(
            "CarPlay wireless start session: ssid=$ssid channel=$channel addresses=$addresses " +
                "port=$port deviceIdentifier=$deviceIdentifier"
        )
        sendMessage(
            CARPLAY_START_SESSION,
            listOf(
                parameter(1, wirelessConfiguration),
                parameter(2, uint32(port)),
                parameter(3, cString(deviceIdentifier)),
                parameter(4, cString(pairingIdentifier)),
                parameter(5, cString(CARPLAY_SOURCE_VERSION)),
            )
        )
        AppLog.i("CarPlay wireless start session sent")
    }

    /**
     * The current is sent as uint16, so values outside 0..65535 wrap.
     */
    fun sendPowerSource(currentMilliAmps: Int = 500) {
        AppLog.i("CarPlay power source: advertising ${currentMilliAmps}mA to iPhone")
        sendMessage(
            POWER_SOURCE_UPDATE,
            listOf(parameter(0, uint16(currentMilliAmps)), parameter(1, byteArrayOf(1)))
        )
    }

    private fun identificationParameters(): List<ByteArray> {
        val informationMessageIds = mutableListOf(
            VEHICLE_STATUS_UPDATE,
            ACCESSORY_WIFI_CONFIGURATION_INFORMATION,
            START_NOW_PLAYING_UPDATES,
            STOP_NOW_PLAYING_UPDATES,
            START_ROUTE_GUIDANCE_UPDATES,
            STOP_ROUTE_GUIDANCE_UPDATES,
            LOCATION_INFORMATION,
            START_POWER_UPDATES,
            STOP_POWER_UPDATES,
            START_COMMUNICATIONS_UPDATES,
            STOP_COMMUNICATIONS_UPDATES,
            START_CALL_STATE_UPDATES,
            STOP_CALL_STATE_UPDATES,
        )
        // POWER_SOURCE_UPDATE is declared as sent only in wired identification.
        if (wirelessIdentification == null) {
            informationMessageIds += POWER_SOURCE_UPDATE
        }
        // CARPLAY_START_SESSION is declared in both modes and stays last in the list.
        informationMessageIds += CARPLAY_START_SESSION
        val sentIds = ushortList(*informationMessageIds.toIntArray())
        val receivedIds = ushortList(
            START_EXTERNAL_ACCESSORY_PROTOCOL_SESSION,
            STOP_EXTERNAL_ACCESSORY_PROTOCOL_SESSION,
            START_VEHICLE_STATUS_UPDATES,
            STOP_VEHICLE_STATUS_UPDATES,
            WIRELESS_CARPLAY_UPDATE,
            DEVICE_TRANSPORT_NOTIFICATION,
            REQUEST_ACCESSORY_WIFI_CONFIGURATION_INFORMATION,
            NOW_PLAYING_UPDATE,
            ROUTE_GUIDANCE_UPDATE,
            ROUTE_GUIDANCE_MANEUVER_UPDATE,
            START_LOCATION_INFORMATION,
            STOP_LOCATION_INFORMATION,
            POWER_UPDATE,
            COMMUNICATIONS_UPDATE,
            CALL_STATE_UPDATE,
            CARPLAY_AVAILABILITY,
        )
        val usbHostTransport = joinToByteArray(
            listOf(
                parameter(0, uint16(0)),
                parameter(1, cString("Traffic Auto USB Host")),
                parameter(2, ByteArray(0)),
                parameter(3, byteArrayOf(3)),
                parameter(4, ByteArray(0)),
            )
        )

        val externalAccessoryProtocol = joinToByteArray(
            listOf(
                parameter(0, byteArrayOf(1)),
                parameter(1, cString("com.example.tmauto.carplay")),
                parameter(2, byteArrayOf(4)),
            )
        )

        val vehicleInformation = joinToByteArray(
            listOf(
                parameter(0, uint16(0)),
                parameter(1, cString("Traffic Auto")),
                parameter(2, byteArrayOf(2)),
                parameter(6, cString("Traffic Auto")),
                parameter(8, cString("Traffic Auto")),
            )
        )

        val vehicleStatus = joinToByteArray(
            listOf(
                parameter(0, uint16(0)),
                parameter(1, cString("Traffic Auto")),
                parameter(3, ByteArray(0)),
                parameter(4, ByteArray(0)),
            )
        )

        val locationInformation = joinToByteArray(
            listOf(
                parameter(0, uint16(0)),
                parameter(1, cString("Traffic Auto")),
                parameter(17, ByteArray(0)),
                parameter(18, ByteArray(0)),
            )
        )

        val routeGuidanceDisplay = joinToByteArray(
            listOf(
                parameter(0, uint16(0)),
                parameter(1, cString("Traffic Auto")),
                parameter(2, uint16(128)),
                parameter(3, uint16(128)),
                parameter(4, uint16(128)),
                parameter(5, uint16(128)),
                parameter(6, uint16(0)),
            )
        )

        // Wired identification carries one USB host transport (parameter 16). Wireless
        // identification carries a Bluetooth transport (17) and a wireless CarPlay group (24)
        // instead.
        val transportConfiguration = if (wirelessIdentification == null) {
            listOf(parameter(16, usbHostTransport))
        } else {
            val bluetoothTransport = joinToByteArray(
                listOf(
                    parameter(0, uint16(0)),
                    parameter(1, cString("Traffic Auto Bluetooth")),
                    parameter(2, ByteArray(0)),
                    parameter(3, wirelessIdentification.bluetoothAddress.copyOf()),
                )
            )
            val wirelessCarPlay = joinToByteArray(
                listOf(
                    parameter(0, uint16(1)),
                    parameter(1, cString(wirelessIdentification.ssid)),
                    parameter(2, ByteArray(0)),
                    parameter(4, ByteArray(0)),
                )
            )
            listOf(
                parameter(17, bluetoothTransport),
                parameter(24, wirelessCarPlay),
            )
        }

        return listOf(
            parameter(0, cString("Traffic Auto")),
            parameter(1, cString("TM-CP1")),
            parameter(2, cString("Traffic Auto")),
            parameter(3, cString("TRAFFIC-AUTO-0001")),
            parameter(4, cString("1.0.0")),
            parameter(5, cString("1.0")),
            parameter(6, sentIds),
            parameter(7, receivedIds),
            parameter(8, byteArrayOf(if (wirelessIdentification == null) 2 else 0)),
            parameter(9, uint16(20)),
            parameter(10, externalAccessoryProtocol),
            parameter(12, cString("en")),
            parameter(13, cString("en") + cString("ar") + cString("ckb")),
            parameter(20, vehicleInformation),
            parameter(21, vehicleStatus),
            parameter(22, locationInformation),
            parameter(30, routeGuidanceDisplay),
        ) + transportConfiguration
    }

    private fun sendMessage(id: Int, parameters: List<ByteArray>) {
        // Throws IllegalStateException until negotiate() has seen an ACK.
        check(normal) { "iAP2 link is not ready" }
        val body = joinToByteArray(parameters)
        // The control-message length counts its own 6-byte header. Two 5-byte parameters give
        // length 16.
        val csm = ByteBuffer.allocate(6 + body.size).order(ByteOrder.BIG_ENDIAN)
            .putShort(CSM_START.toShort())
            .putShort((6 + body.size).toShort())
            .putShort(id.toShort())
            .put(body)
            .array()
        // Increments before use and wraps: 0xff becomes 0x00.
        sendSequence = sendSequence + 1 and 0xff
        // Recorded before writing, so an ACK that arrives on the reader thread right after the
        // write can still be matched to this message.
        lastControlMessageId = id
        lastControlMessageSequence = sendSequence
        // Re-armed for every StartSession, so readPacket logs each StartSession acknowledgement
        // once.
        if (id == CARPLAY_START_SESSION) {
            startSessionAcknowledged.set(false)
        }
        writePacket(CONTROL_ACK, sendSequence, CONTROL_SESSION, csm)
    }

    private fun readMessage(): Iap2Message? {
        while (true) {
            val bytes = csmBytes.toByteArray()
            // Six bytes are needed before the header can be read. Until the whole declared length
            // is buffered, more packets are read.
            if (bytes.size >= 6) {
                val header = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
                val start = header.short.toInt() and 0xffff
                val length = header.short.toInt() and 0xffff
                val id = header.short.toInt() and 0xffff
                // A length below 6 would consume nothing and loop forever on the same bytes.
                if (start != CSM_START || length < 6) error("Invalid iAP2 control message")
                if (bytes.size >= length) {
                    csmBytes.reset()
                    // Bytes past this message are kept as the start of the next one.
                    if (length < bytes.size) csmBytes.write(bytes, length, bytes.size - length)
                    return Iap2Message(id, parseParameters(bytes.copyOfRange(6, length)))
                }
            }

            val packet = readPacket()
            // A SYN mid-session is acknowledged with the current sendSequence and does not reset
            // any state.
            if (packet.control and CONTROL_SYN != 0) {
                lastReceivedSequence = packet.sequence
                writePacket(CONTROL_ACK, sendSequence, 0, null)
            }
            // Only control-session payloads are buffered and acknowledged. Payloads on other
            // sessions are dropped, and packets without a payload only update state through the
            // SYN check above.
            if (packet.payload != null && packet.sessionId == CONTROL_SESSION) {
                lastReceivedSequence = packet.sequence
                csmBytes.write(packet.payload)
                writePacket(CONTROL_ACK, sendSequence, 0, null)
            }
        }
    }

    private fun readPacket(): LinkPacket {
        // Nine bytes: marker (2), length (2), control, sequence, acknowledgement, session id and
        // header checksum.
        val header = ByteArray(9)
        dataInput.readFully(header)
        // Slide the header window byte by byte until it starts with the link start marker.
        while ((((header[0].toInt() and 0xff) shl 8) or (header[1].toInt() and 0xff)) != 0xff5a) {
            // Drops the oldest byte and appends one, so junk before a packet is skipped one byte
            // at a time.
            System.arraycopy(header, 1, header, 0, header.size - 1)
            header[8] = dataInput.readByte()
        }
        // The sum covers the checksum byte too, so a valid header sums to 0 modulo 256.
        if (checksum(header) != 0) error("Invalid iAP2 header checksum")

        val headerBuffer = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
        // Skips the start marker, which the loop above already checked.
        headerBuffer.short
        val packetLength = headerBuffer.short.toInt() and 0xffff
        val control = headerBuffer.get().toInt() and 0xff
        val sequence = headerBuffer.get().toInt() and 0xff
        val acknowledgement = headerBuffer.get().toInt() and 0xff
        val sessionId = headerBuffer.get().toInt() and 0xff
        // packetLength includes the 9-byte header and the payload checksum byte. A length of 15
        // reads 6 bytes and returns 5.
        val payload = if (packetLength > 9) {
            val data = ByteArray(packetLength - 9)
            dataInput.readFully(data)
            if (checksum(data) != 0) error("Invalid iAP2 payload checksum")
            data.copyOf(data.size - 1)
        } else {
            null
        }
        // Logs only the ACK whose acknowledgement number equals the sequence StartSession was sent
        // with, and only the first such ACK.
        if (control and CONTROL_ACK != 0 && lastControlMessageId == CARPLAY_START_SESSION &&
            acknowledgement == lastControlMessageSequence &&
            startSessionAcknowledged.compareAndSet(false, true)
        ) {
            AppLog.i("CarPlay iAP2 StartSession acknowledged by iPhone (sequence=$acknowledgement)")
        }
        return LinkPacket(control, sequence, acknowledgement, sessionId, payload)
    }

    private fun writePacket(control: Int, sequence: Int, sessionId: Int, payload: ByteArray?) {
        // 9 header bytes, plus payload and its one checksum byte; e.g. a 20-byte payload gives 30.
        val packetLength = if (payload == null) 9 else payload.size + 10
        val withoutChecksum = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
            .putShort((0xff5a).toShort())
            .putShort(packetLength.toShort())
            .put(control.toByte())
            .put(sequence.toByte())
            .put(lastReceivedSequence.toByte())
            .put(sessionId.toByte())
            .array()
        output.write(withoutChecksum)
        output.write(byteArrayOf(checksumByte(withoutChecksum)))
        if (payload != null) {
            output.write(payload)
            output.write(byteArrayOf(checksumByte(payload)))
        }
        output.flush()
    }

    override fun close() {
        // Idempotent: only the first call closes the streams. Closing them makes a blocked
        // readPacket throw, which ends the control pump.
        if (!closed.compareAndSet(false, true)) return
        runCatching { dataInput.close() }
        runCatching { output.close() }
    }

    private data class LinkPacket(
        val control: Int,
        val sequence: Int,
        val acknowledgement: Int,
        val sessionId: Int,
        val payload: ByteArray?,
    )

    companion object {
        private const val CSM_START = 0x4040
        private const val CONTROL_SYN = 0x80
        private const val CONTROL_ACK = 0x40
        private const val CONTROL_SESSION = 10
        private const val EA_SESSION = 11
        private const val FILE_SESSION = 12

        private const val REQUEST_AUTH_CERTIFICATE = 0xaa00
        private const val AUTH_CERTIFICATE = 0xaa01
        private const val REQUEST_AUTH_CHALLENGE = 0xaa02
        private const val AUTH_RESPONSE = 0xaa03
        private const val AUTH_FAILED = 0xaa04
        private const val AUTH_SUCCEEDED = 0xaa05
        private const val IDENTIFICATION_INFORMATION = 0x1d01
        private const val START_IDENTIFICATION = 0x1d00
        private const val IDENTIFICATION_ACCEPTED = 0x1d02
        private const val IDENTIFICATION_REJECTED = 0x1d03
        private const val START_EXTERNAL_ACCESSORY_PROTOCOL_SESSION = 0xea00
        private const val STOP_EXTERNAL_ACCESSORY_PROTOCOL_SESSION = 0xea01
        private const val START_VEHICLE_STATUS_UPDATES = 0xa100
        private const val VEHICLE_STATUS_UPDATE = 0xa101
        private const val STOP_VEHICLE_STATUS_UPDATES = 0xa102
        private const val WIRELESS_CARPLAY_UPDATE = 0x4e0d

        private const val ACCESSORY_WIFI_CONFIGURATION_INFORMATION = 0x5703
        private const val REQUEST_ACCESSORY_WIFI_CONFIGURATION_INFORMATION = 0x5702

        private const val START_NOW_PLAYING_UPDATES = 0x5000
        private const val NOW_PLAYING_UPDATE = 0x5001
        private const val STOP_NOW_PLAYING_UPDATES = 0x5002

        private const val START_ROUTE_GUIDANCE_UPDATES = 0x5200
        private const val ROUTE_GUIDANCE_UPDATE = 0x5201
        private const val ROUTE_GUIDANCE_MANEUVER_UPDATE = 0x5202
        private const val STOP_ROUTE_GUIDANCE_UPDATES = 0x5203

        private const val START_LOCATION_INFORMATION = 0xfffa
        private const val STOP_LOCATION_INFORMATION = 0xfffc
        private const val LOCATION_INFORMATION = 0xfffb

        private const val START_POWER_UPDATES = 0xae00
        private const val POWER_UPDATE = 0xae01
        private const val STOP_POWER_UPDATES = 0xae02
        private const val POWER_SOURCE_UPDATE = 0xae03

        private const val START_COMMUNICATIONS_UPDATES = 0x4157
        private const val COMMUNICATIONS_UPDATE = 0x4158
        private const val STOP_COMMUNICATIONS_UPDATES = 0x4159

        private const val START_CALL_STATE_UPDATES = 0x4154
        private const val CALL_STATE_UPDATE = 0x4155
        private const val STOP_CALL_STATE_UPDATES = 0x4156

        private const val CARPLAY_AVAILABILITY = 0x4300
        private const val CARPLAY_START_SESSION = 0x4301
        private const val DEVICE_TRANSPORT_NOTIFICATION = 0x4e0e
        private const val CARPLAY_SOURCE_VERSION = "950.7.1"

        // Sum of all bytes modulo 256; a valid block including its checksum byte sums to zero.
        private fun checksum(bytes: ByteArray): Int = bytes.fold(0) { sum, value ->
            (sum + (value.toInt() and 0xff)) and 0xff
        }

        /**
         * Two's-complement of the sum. If the bytes sum to 0x3c this returns 0xc4, and the block
         * plus this byte sums to 0x100, i.e. 0.
         */
        private fun checksumByte(bytes: ByteArray): Byte = (-checksum(bytes) and 0xff).toByte()

        /**
         * The length field counts its own 4-byte header. A value longer than 65531 bytes overflows
         * the short.
         */
        private fun parameter(id: Int, value: ByteArray): ByteArray =
            ByteBuffer.allocate(4 + value.size).order(ByteOrder.BIG_ENDIAN)
                .putShort((4 + value.size).toShort())
                .putShort(id.toShort())
                .put(value)
                .array()

        private fun parseParameters(payload: ByteArray): Map<Int, List<ByteArray>> {
            val result = linkedMapOf<Int, MutableList<ByteArray>>()
            var offset = 0
            // Stops at the first parameter with a length below 4 or one that runs past the end.
            // Parameters parsed before it are still returned, and trailing bytes shorter than a
            // header are ignored.
            while (offset + 4 <= payload.size) {
                val header = ByteBuffer.wrap(payload, offset, 4).order(ByteOrder.BIG_ENDIAN)
                val length = header.short.toInt() and 0xffff
                val id = header.short.toInt() and 0xffff
                if (length < 4 || offset + length > payload.size) break
                // A repeated id keeps all its values in arrival order; callers read only the
                // first.
                result.getOrPut(id) { mutableListOf() }
                    .add(payload.copyOfRange(offset + 4, offset + length))
                offset += length
            }
            return result
        }

        private fun Map<Int, List<ByteArray>>.booleanParameter(id: Int): Boolean =
            this[id]?.firstOrNull()?.firstOrNull()?.toInt()?.and(0xff) == 1

        private fun Map<Int, List<ByteArray>>.stringParameter(id: Int): String? =
            this[id]?.firstOrNull()?.let { bytes ->
                val end = bytes.indexOf(0).takeIf { it >= 0 } ?: bytes.size
                String(bytes.copyOfRange(0, end), Charsets.UTF_8).takeIf { it.isNotBlank() }
            }

        private fun cString(value: String): ByteArray = value.toByteArray(Charsets.UTF_8) + byteArrayOf(0)

        private fun uint16(value: Int): ByteArray =
            ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort(value.toShort()).array()

        private fun uint32(value: Int): ByteArray =
            ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array()

        private fun ushortList(vararg values: Int): ByteArray {
            val buffer = ByteBuffer.allocate(values.size * 2).order(ByteOrder.BIG_ENDIAN)
            values.forEach { buffer.putShort(it.toShort()) }
            return buffer.array()
        }

        private fun joinToByteArray(list: List<ByteArray>): ByteArray {
            val output = ByteArrayOutputStream()
            list.forEach(output::write)
            return output.toByteArray()
        }
    }
}
