/*
 * Persists a signed activation token and a few entitlement metadata fields in one private
 * preferences file, so they survive restarts. save checks only the token's length before writing.
 * saveMetadata truncates each string before storing it. Because token and metadata share the file,
 * clear wipes both together.
 */
package com.evtavan.headunitrevived.security

import android.content.Context
import android.content.SharedPreferences

class ActivationTokenStore(context: Context) {
    private val preferences =
        context.getSharedPreferences("tm_auto_activation_v1", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString(KEY_TOKEN, null)

    fun save(signedToken: String) {
        // Tokens shorter than 20 or longer than 16,384 characters throw IllegalArgumentException,
        // and nothing is written.
        require(signedToken.length in 20..MAX_TOKEN_LENGTH) { "Invalid activation token size" }
        preferences.edit().putString(KEY_TOKEN, signedToken).apply()
    }

    fun saveMetadata(state: String, isTrial: Boolean, serverTime: String, expiresAt: String) {
        preferences.edit()
            .putString(KEY_STATE, state.take(32))
            .putBoolean(KEY_IS_TRIAL, isTrial)
            .putString(KEY_SERVER_TIME, serverTime.take(64))
            .putString(KEY_EXPIRES_AT, expiresAt.take(64))
            .apply()
    }

    data class Metadata(
        val state: String,
        val isTrial: Boolean,
        val serverTime: String,
        val expiresAt: String,
    )

    fun readMetadata(): Metadata? {
        /**
         * The state key alone decides whether a record exists; when it is present, any missing
         * field falls back to false or an empty string.
         */
        if (!preferences.contains(KEY_STATE)) return null
        return Metadata(
            state = preferences.getString(KEY_STATE, "active").orEmpty(),
            isTrial = preferences.getBoolean(KEY_IS_TRIAL, false),
            serverTime = preferences.getString(KEY_SERVER_TIME, "").orEmpty(),
            expiresAt = preferences.getString(KEY_EXPIRES_AT, "").orEmpty(),
        )
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "signed_entitlement"
        const val KEY_STATE = "entitlement_state"
        const val KEY_IS_TRIAL = "entitlement_is_trial"
        const val KEY_SERVER_TIME = "entitlement_server_time"
        const val KEY_EXPIRES_AT = "entitlement_expires_at"
        const val MAX_TOKEN_LENGTH = 16_384
    }
}
