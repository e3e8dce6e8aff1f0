/*
 * Formats a slider value as plain decimal text, so 128 becomes "128".
 */
package com.evtavan.headunitrevived.main

object AppThemeValueFormatter : (Int) -> String {
    override fun invoke(v: Int): String = "$v"
}
