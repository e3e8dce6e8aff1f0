/*
 * Loads the accessory's Ed25519 key pair and pairing ID from private shared preferences. If any of
 * the three stored values is missing, it generates a new key pair and a random UUID and saves
 * them.
 */
package com.evtavan.headunitrevived.carplay.airplay

import android.content.Context
import android.util.Base64

import java.util.UUID

class AccessoryIdentity private constructor(
    val privateKey: ByteArray,
    val publicKey: ByteArray,
    val pairingId: String
) {
    companion object {
        fun load(context: Context): AccessoryIdentity {
            val prefs = context.getSharedPreferences("tm_carplay_airplay", Context.MODE_PRIVATE)
            val priv = prefs.getString("identity_private", null)
            val pub = prefs.getString("identity_public", null)
            val pid = prefs.getString("identity_id", null)
            // All three values must be present; if even one is missing, a new identity replaces
            // the whole stored set.
            if (priv != null && pub != null && pid != null) {
                return AccessoryIdentity(
                    privateKey = Base64.decode(priv, Base64.NO_WRAP),
                    publicKey = Base64.decode(pub, Base64.NO_WRAP),
                    pairingId = pid
                )
            }
            val (newPriv, newPub) = CarPlayCrypto.ed25519Generate()
            val newId = UUID.randomUUID().toString()
            // apply writes to disk in the background, so the new identity is returned before it
            // has been saved.
            prefs.edit()
                .putString("identity_private", Base64.encodeToString(newPriv, Base64.NO_WRAP))
                .putString("identity_public", Base64.encodeToString(newPub, Base64.NO_WRAP))
                .putString("identity_id", newId)
                .apply()
            return AccessoryIdentity(newPriv, newPub, newId)
        }
    }
}
