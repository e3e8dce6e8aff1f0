/*
 * Updates the info label for every Wi-Fi Direct name emission; collectLatest drops an unfinished
 * update when a newer name arrives.
 */
package com.evtavan.headunitrevived.main

import android.widget.TextView
import com.evtavan.headunitrevived.aap.AapService
import com.evtavan.headunitrevived.utils.Settings
import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeWifiDirectInfo(
    settings: Settings,
    tvInfo: TextView
) {
    AapService.wifiDirectName.collectLatest { name ->
        updateWifiDirectInfo(settings, tvInfo, name)
    }
}
