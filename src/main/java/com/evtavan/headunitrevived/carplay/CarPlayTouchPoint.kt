package com.evtavan.headunitrevived.carplay

/** A touch in stream pixels. */
data class CarPlayTouchPoint(val x: Int, val y: Int)
