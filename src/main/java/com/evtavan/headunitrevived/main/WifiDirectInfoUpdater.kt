/*
 * Shows the Wi-Fi Direct name on the label only when wifiConnectionMode equals 2 and a name
 * exists; otherwise hides it.
 */
package com.evtavan.headunitrevived.main

import android.view.View
import android.widget.TextView
import com.evtavan.headunitrevived.utils.Settings

internal fun updateWifiDirectInfo(settings: Settings, tvInfo: TextView, name: String?) {
    val isHelperMode = settings.wifiConnectionMode == 2

    if (isHelperMode && name != null) {
        tvInfo.text = "WiFi Direct: $name"
        tvInfo.visibility = View.VISIBLE
    } else {
        tvInfo.visibility = View.GONE
    }
}
