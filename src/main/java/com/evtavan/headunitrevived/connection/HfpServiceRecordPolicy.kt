/*
 * Decides whether to register a compatibility hands-free service record, and bounds how many
 * registration attempts are made.
 */
package com.evtavan.headunitrevived.connection

object HfpServiceRecordPolicy {
    const val HANDS_FREE_UUID = "0000111e-0000-1000-8000-00805f9b34fb"
    const val REGISTRATION_ATTEMPTS = 3
    const val REGISTRATION_RETRY_GAP_MS = 1500L

    /**
     * A null UUID list is treated as unknown and triggers registration; UUIDs are compared
     * ignoring case.
     */
    fun shouldRegisterCompatibilityHfp(localUuids: List<String>?): Boolean =
        localUuids == null || localUuids.none { it.equals(HANDS_FREE_UUID, ignoreCase = true) }

    fun shouldRetryRegistration(attempt: Int): Boolean = attempt < REGISTRATION_ATTEMPTS
}
