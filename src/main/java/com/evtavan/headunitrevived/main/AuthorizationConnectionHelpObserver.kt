/*
 * Feeds each authorization status to handleAuthorizationHelpStatus; a newer status cancels a
 * still-running handler, including its pause.
 */
package com.evtavan.headunitrevived.main

import com.evtavan.headunitrevived.security.AuthorizationTransport
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MainActivity.observeAuthorizationConnectionHelp() {
    AuthorizationTransport.status.collectLatest { status -> handleAuthorizationHelpStatus(status) }
}
