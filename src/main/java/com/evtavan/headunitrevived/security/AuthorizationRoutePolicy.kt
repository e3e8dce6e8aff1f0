package com.evtavan.headunitrevived.security

object AuthorizationRoutePolicy {
    /** The unit's own internet when it has a physical network; otherwise no route. */
    fun choose(availability: AuthorizationAvailability): AuthorizationRoute? =
        if (availability.physicalAvailable) AuthorizationRoute.SCREEN_INTERNET else null
}
