package com.evtavan.headunitrevived.security

/** Why a request to the authorization server failed. */
enum class AuthorizationFailureKind { NETWORK, SECURITY, SERVER_REJECTION, TLS, INVALID_RESPONSE, CANCELLED }
