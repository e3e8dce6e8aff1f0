/*
 * Turns Android media key codes into one-byte HID input reports for CarPlay media transport. A
 * press writes the command's constant as the report byte, a release writes NONE, and keys with no
 * mapping produce no report.
 */
package com.evtavan.headunitrevived.carplay.airplay

import android.view.KeyEvent

/**
 * Media transport commands sent to CarPlay as HID reports.
 */
object CarPlayMediaHid {
    const val UUID = "2a2a2a2c"

    private const val NONE = 0
    private const val PLAY = 1
    private const val PAUSE = 2
    private const val PLAY_PAUSE = 3
    private const val NEXT = 4
    private const val PREVIOUS = 5

    // One-byte array input report holding the index of the active usage, with no report ID.
    val descriptor = byteArrayOf(
        0x05, 0x0C, 0x09, 0x01, 0xA1.toByte(), 0x01, 0x15, 0x00, 0x25, 0x06,
        0x05, 0x0C, 0x0A, 0x00, 0x00, 0x0A, 0xB0.toByte(), 0x00,
        0x0A, 0xB1.toByte(), 0x00, 0x0A, 0xCD.toByte(), 0x00, 0x0A, 0xB5.toByte(), 0x00,
        0x0A, 0xB6.toByte(), 0x00, 0x0A, 0x9E.toByte(), 0x02, 0x75, 0x08,
        0x95.toByte(), 0x01, 0x81.toByte(), 0x00, 0xC0.toByte()
    )

    /**
     * Lets callers check a key without building a report.
     */
    fun supportsAndroidKey(keyCode: Int): Boolean = usageForAndroidKey(keyCode) != null

    fun report(keyCode: Int, pressed: Boolean): ByteArray? {
        val usage = usageForAndroidKey(keyCode) ?: return null
        // A release sends 0 whatever key it was, so press and release must each be sent for the
        // command to end.
        return byteArrayOf((if (pressed) usage else NONE).toByte())
    }

    private fun usageForAndroidKey(keyCode: Int): Int? = when (keyCode) {
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> PLAY_PAUSE
        KeyEvent.KEYCODE_MEDIA_PLAY -> PLAY
        // STOP, FAST_FORWARD and REWIND fold into pause, next and previous, because there is no
        // separate command for them.
        KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> PAUSE
        KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> NEXT
        KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND -> PREVIOUS
        else -> null
    }
}
