/*
 * Wraps an authorization failure kind and code as an IOException whose message is the code.
 */
package com.evtavan.headunitrevived.security

import java.io.IOException

class AuthorizationTransportFailure(
    val kind: AuthorizationFailureKind,
    val code: String,
    cause: Throwable? = null,
) : IOException(code, cause)
