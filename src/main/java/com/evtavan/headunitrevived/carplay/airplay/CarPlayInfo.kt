/*
 * Builds the device-information map that describes this head unit to a connected phone: fixed
 * identity fields, resource and app-state modes, audio latencies and formats, one display sized
 * from the caller's width and height, and two HID devices bound to that display. Each build call
 * returns a new LinkedHashMap, so keys keep insertion order. The optional OEM icon keys are
 * appended last, and only when a label and icons are both given. The object keeps no state between
 * calls.
 */
package com.evtavan.headunitrevived.carplay.airplay

import com.evtavan.headunitrevived.carplay.CarPlayAudioFormat

object CarPlayInfo {
    /**
     * Used as the display's uuid and as displayUUID in both HID entries, which ties the touch and
     * media-key devices to that one display.
     */
    const val DISPLAY_UUID = "b7e6c5a0-1111-4000-8000-000000000001"
    /**
     * Identifies only the touchscreen HID entry; the steering-media entry uses its own literal
     * uuid.
     */
    const val TOUCH_UUID = "2a2a2a2a"

    /**
     * The audioFormats default is evaluated on each call. Width and height go unchanged into the
     * pixel fields, and only the physical-height calculation guards against a zero width.
     */
    fun build(
        width: Int,
        height: Int,
        deviceIdentifier: String = "02:00:00:00:00:01",
        pairingIdentifier: String = "00000000-0000-0000-0000-000000000001",
        publicKey: ByteArray = ByteArray(32),
        oemIconLabel: String? = null,
        oemIcons: Array<Map<String, Any>> = arrayOf(),
        bluetoothIdentifiers: Array<String> = arrayOf(),
        audioFormats: Array<Map<String, Any>> = CarPlayAudioFormat.advertisedFormats()
    ): Map<String, Any> {
        // The physical height keeps the pixel aspect ratio against a fixed physical width of 280.
        // For example, 800x480 gives 280*480/800 = 168 with integer division. A height of 0 gives
        // 0, which is raised to 1. The pk value writes each byte as two lowercase hex digits, and
        // the 0xff mask stops negative bytes from sign-extending, so 32 bytes give 64 characters.
        // The spread operator copies bluetoothIdentifiers and audioFormats into new arrays.
        val base = linkedMapOf<String, Any>(
            "sourceVersion" to "950.7.1",
            "features" to 418060152546L,
            "statusFlags" to 4L,
            "model" to "TM-CP1",
            "manufacturer" to "Traffic Auto",
            "deviceID" to deviceIdentifier,
            "pi" to pairingIdentifier,
            "pk" to publicKey.joinToString("") { "%02x".format(it.toInt() and 0xff) },
            "bluetoothIDs" to arrayOf(*bluetoothIdentifiers),
            "name" to "Traffic Auto",
            "rightHandDrive" to false,
            "keepAliveLowPower" to true,
            "keepAliveSendStatsAsBody" to false,
            "modes" to mapOf(
                "resources" to arrayOf(resource(1), resource(2)),
                "appStates" to arrayOf(
                    mapOf("appStateID" to 2L, "state" to false),
                    mapOf("appStateID" to 1L, "speechMode" to -1L),
                    mapOf("appStateID" to 3L, "state" to false)
                )
            ),
            "audioLatencies" to audioLatencies(),
            "audioFormats" to arrayOf(*audioFormats),
            "extendedFeatures" to arrayOf("vocoderInfo", "enhancedRequestCarUI"),
            "displays" to arrayOf(
                mapOf(
                    "uuid" to DISPLAY_UUID,
                    "type" to 110L,
                    "maxFPS" to 60L,
                    "widthPixels" to width.toLong(),
                    "heightPixels" to height.toLong(),
                    "widthPhysical" to 280L,
                    "heightPhysical" to (280L * height / width.coerceAtLeast(1)).coerceAtLeast(1L),
                    "features" to 8L,
                    "primaryInputDevice" to 1L,
                    "viewAreas" to arrayOf(
                        mapOf(
                            "widthPixels" to width.toLong(),
                            "heightPixels" to height.toLong(),
                            "originXPixels" to 0L,
                            "originYPixels" to 0L
                        )
                    ),
                    "initialViewArea" to 0L
                )
            ),
            "hidDevices" to arrayOf(
                mapOf(
                    "hidProductID" to 1L,
                    "hidVendorID" to 2L,
                    "hidCountryCode" to 0L,
                    "uuid" to TOUCH_UUID,
                    "name" to "TM Touchscreen",
                    "displayUUID" to DISPLAY_UUID,
                    "hidDescriptor" to CarPlayTouchHid.descriptor(width, height)
                ),
                // Second HID device on the display for steering-wheel media keys.
                mapOf(
                    "hidProductID" to 1L,
                    "hidVendorID" to 2L,
                    "hidCountryCode" to 0L,
                    "uuid" to "2a2a2a2c",
                    "name" to "TM Steering Media",
                    "displayUUID" to DISPLAY_UUID,
                    "hidDescriptor" to CarPlayMediaHid.descriptor
                )
            )
        )
        // If the label is null or blank, or the icon array is empty, none of the three icon keys
        // is written. The oemIcons array is stored as passed, without a copy.
        if (!oemIconLabel.isNullOrBlank() && oemIcons.isNotEmpty()) {
            base["oemIconVisible"] = true
            base["oemIconLabel"] = oemIconLabel
            base["oemIcons"] = oemIcons
        }
        return base
    }

    /**
     * The two resources built here differ only in resourceID; every other field is the same
     * constant.
     */
    private fun resource(resourceId: Int): Map<String, Long> = mapOf(
        "resourceID" to resourceId.toLong(),
        "transferType" to 1L,
        "transferPriority" to 100L,
        "takeConstraint" to 100L,
        "borrowConstraint" to 100L,
        "unborrowConstraint" to 100L
    )

    /**
     * Returns nine new entries on each call, all with zero input and output latency. Six entries
     * use type 100, two use type 101 and one uses type 102.
     */
    private fun audioLatencies(): Array<Map<String, Any>> = arrayOf(
        mapOf("type" to 100L, "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L),
        mapOf("type" to 100L, "audioType" to "default", "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L),
        mapOf("type" to 100L, "audioType" to "media", "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L),
        mapOf("type" to 100L, "audioType" to "telephony", "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L),
        mapOf("type" to 100L, "audioType" to "speechRecognition", "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L),
        mapOf("type" to 100L, "audioType" to "alert", "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L),
        mapOf("type" to 101L, "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L),
        mapOf("type" to 101L, "audioType" to "default", "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L),
        mapOf("type" to 102L, "audioType" to "default", "inputLatencyMicros" to 0L, "outputLatencyMicros" to 0L)
    )
}
