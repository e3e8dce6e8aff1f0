/*
 * Runs one activation sync for HomeFragment, picks the retry behaviour from the result, and then
 * updates the license UI only while the fragment is still attached.
 */
package com.evtavan.headunitrevived.main

import com.evtavan.headunitrevived.security.ActivationApiClient
import com.evtavan.headunitrevived.security.ActivationManager

internal suspend fun HomeFragment.syncActivation(manager: ActivationManager, userInitiated: Boolean) {
    try {
        val result = manager.sync()
        // A retry is scheduled only for a connection failure; every other result, including other
        // failures, resets the retry state.
        if (result is ActivationApiClient.SyncResult.Failed && result.connectionFailure) {
            scheduleActivationRetry()
        } else {
            resetActivationRetry()
        }
        if (!isAdded || view == null) return

        refreshLicenseUi()
        refreshCustomerNotice()
        if (result == ActivationApiClient.SyncResult.ContactRequired) {
            hasSyncedActivation = false
            showCustomerPhoneDialog()
        } else if (userInitiated) {
            showActivationRefreshResult(result)
        }
    } finally {
        // This is cleared on every path, including when the sync throws.
        activationSyncJob = null
        if (isAdded && view != null) {
            setActivationSyncInProgress(false)
        }
    }
}
