package com.evtavan.headunitrevived.carplay.usb

/**
 * Thrown after the iPhone accepted the request for its extended USB configurations and is about
 * to re-enumerate. Carries the configuration ids the device exposed before the switch.
 */
class CarPlayUsbReenumerationRequired(val configurationIds: List<Int>) :
    IllegalStateException("iPhone is switching to the CarPlay USB configuration")
