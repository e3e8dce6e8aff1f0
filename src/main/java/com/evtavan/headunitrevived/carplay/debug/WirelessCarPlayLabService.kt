package com.evtavan.headunitrevived.carplay.debug

/**
 * Only a teardown started by an automatic request, one with a non-null id, may be retried.
 */
fun isAutomaticP2pTeardownRetryable(automaticRequestId: String?): Boolean = automaticRequestId != null
