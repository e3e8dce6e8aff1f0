/*
 * Reports the result of a Wi-Fi P2P action back to the lab activity. Success passes true to
 * finishP2pRelease, while failure shows the numeric reason code in red and refreshes the
 * preflight.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.net.wifi.p2p.WifiP2pManager
import com.evtavan.headunitrevived.R

internal class ReleaseIdleP2pGroupListener(
    private val activity: WirelessCarPlayLabActivity
) : WifiP2pManager.ActionListener {

    override fun onSuccess() {
        activity.finishP2pRelease(true)
    }

    override fun onFailure(reason: Int) {
        activity.resultStatus.text = activity.getString(
                        R.string.tm_wireless_lab_release_p2p_failed_reason,
                        reason
                    )
                    activity.resultStatus.setTextColor(0xFFA33A32.toInt())
                    activity.refreshPreflight()
    }
}
