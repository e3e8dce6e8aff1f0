package com.evtavan.headunitrevived.security

/** The network a request to the authorization server goes out on. */
enum class AuthorizationRoute { SCREEN_INTERNET }
