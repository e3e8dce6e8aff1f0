package com.evtavan.headunitrevived.carplay

import android.content.Context

/**
 * Session-end callback that ignores its connected flag and hands restoreProfileList for the
 * pending profiles to WiredBluetoothPanUplink.worker rather than running it inline.
 */
internal class OnSessionEndedCallback(
    private val appContext: Context,
    private val pendingProfiles: List<WiredBluetoothPanUplink.SuspendedProfile>,
    private val reason: String,
) : (Boolean) -> Unit {
    override fun invoke(
        serviceConnected: Boolean
    ) {
        WiredBluetoothPanUplink.worker.execute {
            WiredBluetoothPanUplink.restoreProfileList(
                appContext,
                pendingProfiles,
                reason,
            )
        }
    }
}
