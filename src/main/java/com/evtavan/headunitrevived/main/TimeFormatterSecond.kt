/*
 * Formats a count of minutes as zero-padded hours and minutes, so 605 gives "10:05".
 */
package com.evtavan.headunitrevived.main

object TimeFormatterSecond : (Int) -> String {
    override fun invoke(minutes: Int): String {
        val h = minutes / 60
        val m = minutes % 60
        return String.format("%02d:%02d", h, m)
    }
}
