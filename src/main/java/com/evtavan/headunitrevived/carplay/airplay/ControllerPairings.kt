/*
 * Persists each controller's public key as NO_WRAP Base64 in a private preferences file, one entry
 * per identifier. Saving again under the same identifier overwrites the key, and load returns null
 * for an unknown identifier.
 */
package com.evtavan.headunitrevived.carplay.airplay

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * Locally stored public keys of controller identities, keyed by identifier.
 */
internal class ControllerPairings(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("tm_carplay_controllers", Context.MODE_PRIVATE)

    fun save(identifier: String, publicKey: ByteArray) {
        prefs.edit()
            .putString(identifier, Base64.encodeToString(publicKey, Base64.NO_WRAP))
            .apply()
    }

    fun load(identifier: String): ByteArray? =
        prefs.getString(identifier, null)?.let {
            Base64.decode(it, Base64.NO_WRAP)
        }
}
