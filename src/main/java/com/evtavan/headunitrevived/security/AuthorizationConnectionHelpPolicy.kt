package com.evtavan.headunitrevived.security

object AuthorizationConnectionHelpPolicy {
    /** Help to get online is offered only when authorization needs a connection that failed at the network. */
    @Suppress("UNUSED_PARAMETER")
    fun shouldOffer(
        authorizationRequired: Boolean,
        failureKind: AuthorizationFailureKind?,
        route: AuthorizationRoute?
    ): Boolean = authorizationRequired && failureKind == AuthorizationFailureKind.NETWORK
}
