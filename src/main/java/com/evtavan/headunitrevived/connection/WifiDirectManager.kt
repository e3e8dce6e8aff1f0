package com.evtavan.headunitrevived.connection

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.evtavan.headunitrevived.utils.AppLog

/** A Wi-Fi Direct group that the phone joins when the local-only hotspot is unavailable. */
@SuppressLint("MissingPermission")
internal class WifiDirectManager(context: Context, private val onGroupName: (String?) -> Unit) {
    private val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private val channel = manager?.initialize(context, Looper.getMainLooper(), null)

    /** Creates the group and reports its network name. */
    fun startNativeAaQuietHost() {
        val p2p = manager ?: return AppLog.w("Wi-Fi Direct is unavailable")
        p2p.createGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                p2p.requestGroupInfo(channel) { group -> onGroupName(group?.networkName) }
            }

            override fun onFailure(reason: Int) {
                AppLog.w("Wi-Fi Direct group failed: reason=$reason")
                onGroupName(null)
            }
        })
    }

    fun stop() {
        manager?.removeGroup(channel, null)
        onGroupName(null)
    }
}
