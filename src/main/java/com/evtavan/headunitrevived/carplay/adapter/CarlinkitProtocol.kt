/*
 * Builds and parses the binary packets exchanged with a USB adapter that is matched by vendor and
 * product id. Every packet is a 16-byte little-endian header followed by the payload; the header
 * holds the magic value, the payload length, the type and the bitwise inverse of the type. header
 * and packet build this frame, and parseHeader checks a received one. The other builders pack
 * typed payloads such as commands, open parameters, JSON settings, file writes and touch events,
 * and every one of them goes through packet.
 */
package com.evtavan.headunitrevived.carplay.adapter

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Binary framing for Carlinkit CarPlay adapters.
 */
object CarlinkitProtocol {
    const val MAGIC = 0x55AA55AA.toInt()
    const val HEADER_SIZE = 16
    /**
     * This is the upper bound that parseHeader enforces: 2 * 1024 * 1024 = 2097152 bytes.
     */
    const val MAX_PAYLOAD_SIZE = 2 * 1024 * 1024

    const val VENDOR_ID = 0x1314
    const val PRODUCT_ID = 0x1520
    const val VENDOR_ID_ALT = 0x08E4
    const val PRODUCT_ID_ALT = 0x1521
    const val PRODUCT_ID_ALT_SKU = 0x01C0

    const val TYPE_OPEN = 0x01
    const val TYPE_PLUGGED = 0x02
    const val TYPE_UNPLUGGED = 0x04
    const val TYPE_TOUCH = 0x05
    const val TYPE_VIDEO = 0x06
    const val TYPE_AUDIO = 0x07
    const val TYPE_COMMAND = 0x08
    const val TYPE_BOX_SETTINGS = 0x19
    const val TYPE_SEND_FILE = 0x99
    const val TYPE_HEARTBEAT = 0xAA
    const val TYPE_CLOSE = 0x15
    const val TYPE_HEARTBEAT_ECHO = 0xCD
    const val TYPE_SOFTWARE_VERSION = 0xCC
    const val TYPE_MULTI_TOUCH = 0x17  // 0-1 normalized float coordinates

    const val COMMAND_MIC_HOST = 7
    const val COMMAND_REQUEST_KEYFRAME = 12
    const val COMMAND_AUDIO_VIA_ADAPTER = 23
    const val COMMAND_WIFI_5_GHZ = 25
    const val COMMAND_WIFI_ENABLE = 1000
    const val COMMAND_WIFI_CONNECT = 1002

    const val PHONE_CARPLAY = 3
    const val PHONE_ANDROID_AUTO = 5
    const val PHONE_CARPLAY_WIRELESS = 8

    data class Header(val length: Int, val type: Int)

    data class Frame(val header: Header, val payload: ByteArray)

    /**
     * The main vendor id accepts two product ids, while the alternate vendor id accepts only
     * PRODUCT_ID_ALT_SKU.
     */
    fun isSupported(vendorId: Int, productId: Int): Boolean =
        (vendorId == VENDOR_ID && (productId == PRODUCT_ID || productId == PRODUCT_ID_ALT)) ||
            (vendorId == VENDOR_ID_ALT && productId == PRODUCT_ID_ALT_SKU)

    /**
     * Returns null unless the input is exactly 16 bytes, starts with MAGIC, has a length in
     * 0..MAX_PAYLOAD_SIZE and has a check field equal to the inverted type. For type 0x06 the
     * check field must be 0xFFFFFFF9 (-7).
     */
    fun parseHeader(bytes: ByteArray): Header? {
        if (bytes.size != HEADER_SIZE) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (buffer.int != MAGIC) return null
        val length = buffer.int
        val type = buffer.int
        val typeCheck = buffer.int
        if (length !in 0..MAX_PAYLOAD_SIZE || typeCheck != type.inv()) return null
        return Header(length, type)
    }

    fun header(type: Int, payloadLength: Int): ByteArray {
        return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(MAGIC)
            .putInt(payloadLength)
            .putInt(type)
            .putInt(type.inv())
            .array()
    }

    /**
     * Returns header and payload in one new array; with the default empty payload the packet is
     * just the 16-byte header.
     */
    fun packet(type: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        return header(type, payload.size) + payload
    }

    /**
     * For example, command(COMMAND_REQUEST_KEYFRAME) gives 20 bytes: a header with length 4 and
     * type 8, then 0C 00 00 00.
     */
    fun command(id: Int): ByteArray {
        val payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array()
        return packet(TYPE_COMMAND, payload)
    }

    fun open(width: Int, height: Int, fps: Int = 60): ByteArray {
        // Requested size and frame rate followed by fixed stream parameters.
        val payload = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(width).putInt(height).putInt(fps).putInt(5).putInt(49152)
            .putInt(2).putInt(2).array()
        return packet(TYPE_OPEN, payload)
    }

    fun boxSettings(width: Int, height: Int, boxName: String = "TM Auto"): ByteArray {
        // Keeps only letters, digits, spaces and hyphens and cuts the result to 32 characters, so
        // "My Car!" becomes "My Car"; a blank result falls back to the default name.
        val safeName = boxName
            .filter { it.isLetterOrDigit() || it == ' ' || it == '-' }
            .take(32)
            .ifBlank { "TM Auto" }
        val json = JSONObject().apply {
            put("mediaDelay", 1000)
            // Seconds since the Unix epoch, taken when the packet is built.
            put("syncTime", System.currentTimeMillis() / 1000)
            put("androidAutoSizeW", width)
            put("androidAutoSizeH", height)
            put("mediaSound", 1)
            put("WiFiChannel", 36)
            put("DashboardInfo", 7)
            put("GNSSCapability", 0x03)
            put("wifiName", safeName); put("btName", safeName); put("boxName", safeName)
            put("autoConn", true); put("autoPlay", false)
        }.toString()
        return packet(TYPE_BOX_SETTINGS, json.toByteArray(StandardCharsets.US_ASCII))
    }

    /**
     * Payload layout is name length, the path with a trailing NUL byte, content length, then
     * content. For path "/a" the name takes 3 bytes and the payload is 4 + 3 + 4 + content.size
     * bytes.
     */
    fun sendFile(path: String, content: ByteArray): ByteArray {
        val name = "$path\u0000".toByteArray(StandardCharsets.US_ASCII)
        val payload = ByteBuffer.allocate(4 + name.size + 4 + content.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(name.size)
            .put(name)
            .putInt(content.size)
            .put(content)
            .array()
        return packet(TYPE_SEND_FILE, payload)
    }

    /**
     * The number is sent as 4 little-endian bytes, so the content length is always 4.
     */
    fun sendNumber(path: String, value: Int): ByteArray {
        val bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
        return sendFile(path, bytes)
    }

    fun sendText(path: String, value: String): ByteArray =
        sendFile(path, value.toByteArray(StandardCharsets.US_ASCII))

    fun airPlayConfig(): ByteArray = sendText(
        "/etc/airplay.conf",
        "oemIconVisible = 1\nname = AutoBox\nmodel = Magic-Car-Link-1.00\noemIconPath = /etc/oem_icon.png\noemIconLabel = Exit\n",
    )

    fun heartbeat(): ByteArray = packet(TYPE_HEARTBEAT)

    fun disconnectPhone(): ByteArray = packet(0x0F)

    fun closeAdapter(): ByteArray = packet(TYPE_CLOSE)

    /**
     * Coordinates are clamped to 0..1 before packing, so x = 1.3 is sent as 1.0.
     */
    fun multiTouch(x: Float, y: Float, action: Int, pointerId: Int = 0): ByteArray {
        val payload = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putFloat(x.coerceIn(0f, 1f))
            .putFloat(y.coerceIn(0f, 1f))
            .putInt(action)
            .putInt(pointerId)
            .array()
        return packet(TYPE_MULTI_TOUCH, payload)
    }

    /**
     * Single-touch event with coordinates clamped to 0..10000; the last field
     * carries offScreen in the upper 16 bits and encoderType in the lower bits.
     */
    fun singleTouch(x: Int, y: Int, action: Int, encoderType: Int, offScreen: Int): ByteArray {
        // With offScreen = 1 and encoderType = 2, the last field is 0x00010002.
        val payload = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(action)
            .putInt(x.coerceIn(0, 10000))
            .putInt(y.coerceIn(0, 10000))
            .putInt((offScreen shl 16) or encoderType)
            .array()
        return packet(TYPE_TOUCH, payload)
    }

    /**
     * An out-of-range offset returns 0 instead of throwing. Each byte is masked with 0xFF to stop
     * sign extension, so bytes 78 56 34 12 give 0x12345678.
     */
    fun littleInt(bytes: ByteArray, offset: Int): Int {
        if (offset < 0 || offset + 4 > bytes.size) return 0
        return (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)
    }

}
