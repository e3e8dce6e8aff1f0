package com.evtavan.headunitrevived.carplay

data class CarPlayPixelSize(val width: Int, val height: Int)
