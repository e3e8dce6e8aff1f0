package com.evtavan.headunitrevived.security

/** Whether the unit has a physical (non-VPN) network, and whether Android has validated its internet. */
data class AuthorizationAvailability(val physicalAvailable: Boolean, val physicalValidated: Boolean)
