package com.evtavan.headunitrevived.carplay.airplay

/** The link that carries the phone's screen stream. */
enum class CarPlayVideoTransport(val diagnosticName: String) {
    USB_NCM("usb-ncm"),
    WIFI("wifi")
}
