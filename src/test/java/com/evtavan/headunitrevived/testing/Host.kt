package com.evtavan.headunitrevived.testing

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStandIn

/** What an installed app on a unit has and the Robolectric host lacks: a signature, a keystore, the internet. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** The app as installed: signed, with the device keystore in place. */
    fun install() {
        AndroidKeyStoreStandIn.install()
        val info: PackageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val signature = Signature(ByteArray(64) { it.toByte() })
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(signature)
        info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(signature)) }
    }

    /** The unit's Wi-Fi is up and Android has validated its internet. */
    fun validatedWifi() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        manager.allNetworks.forEach { shadowOf(manager).setNetworkCapabilities(it, capabilities) }
    }
}

/** Whether this view, or one inside it, shows exactly [text]. */
fun View.containsText(text: String): Boolean = when (this) {
    is TextView -> this.text.toString() == text
    is ViewGroup -> (0 until childCount).any { getChildAt(it).containsText(text) }
    else -> false
}
