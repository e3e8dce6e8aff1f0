/*
 * An integer rectangle given by its top-left offset and its size.
 */
package com.evtavan.headunitrevived.carplay

data class CarPlayContentRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
)
