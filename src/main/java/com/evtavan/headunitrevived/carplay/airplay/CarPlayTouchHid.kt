package com.evtavan.headunitrevived.carplay.airplay

import com.evtavan.headunitrevived.carplay.CarPlayInputController

/**
 * The touchscreen the phone sees: two fingers, each a tip switch and X and Y in stream pixels
 * (0 to the stream's width and height). A report holds both fingers, 5 bytes each, little-endian.
 */
internal object CarPlayTouchHid {
    const val FINGERS = 2

    fun descriptor(width: Int, height: Int): ByteArray {
        val finger = byteArrayOf(
            0x09, 0x22, 0xA1.toByte(), 0x02,
            0x09, 0x42, 0x15, 0x00, 0x25, 0x01, 0x75, 0x01, 0x95.toByte(), 0x01, 0x81.toByte(), 0x02,
            0x75, 0x07, 0x95.toByte(), 0x01, 0x81.toByte(), 0x03,
            0x05, 0x01,
            0x09, 0x30, 0x15, 0x00, 0x26, width.toByte(), (width shr 8).toByte(), 0x75, 0x10, 0x95.toByte(), 0x01, 0x81.toByte(), 0x02,
            0x09, 0x31, 0x26, height.toByte(), (height shr 8).toByte(), 0x81.toByte(), 0x02,
            0x05, 0x0D,
            0xC0.toByte()
        )
        val head = byteArrayOf(0x05, 0x0D, 0x09, 0x04, 0xA1.toByte(), 0x01)
        return head + (0 until FINGERS).fold(ByteArray(0)) { all, _ -> all + finger } + byteArrayOf(0xC0.toByte())
    }

    /** The fingers in order; a missing or lifted finger reports its tip up. */
    fun report(contacts: List<CarPlayInputController.Contact>): ByteArray {
        val report = ByteArray(FINGERS * 5)
        contacts.take(FINGERS).forEachIndexed { index, contact ->
            val at = index * 5
            report[at] = if (contact.down) 1 else 0
            report[at + 1] = contact.x.toByte()
            report[at + 2] = (contact.x shr 8).toByte()
            report[at + 3] = contact.y.toByte()
            report[at + 4] = (contact.y shr 8).toByte()
        }
        return report
    }
}
