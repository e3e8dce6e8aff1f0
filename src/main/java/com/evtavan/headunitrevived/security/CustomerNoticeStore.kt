/*
 * Keeps at most one customer notice, taken from the customer_notice field of an entitlement
 * response. updateFromEntitlement checks the whole notice before writing it in a single editor, so
 * a malformed notice leaves the previous one in place, while an explicit JSON null wipes it.
 * readActive rebuilds the Notice from the same keys and wipes storage once the expiry has passed.
 */
package com.evtavan.headunitrevived.security

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

class CustomerNoticeStore(context: Context) {
    enum class Kind {
        IMPORTANT,
        NEWS,
        NORMAL,
    }

    data class Notice(
        val id: String,
        val kind: Kind,
        val message: String,
        val expiresAtEpochMs: Long?,
    )

    private val preferences = context.applicationContext.getSharedPreferences(
        "tm_customer_notice",
        Context.MODE_PRIVATE,
    )

    fun updateFromEntitlement(response: JSONObject) {
        /**
         * A response without the field leaves the stored notice as it is.
         */
        if (!response.has(FIELD_NOTICE)) return
        if (response.isNull(FIELD_NOTICE)) {
            clear()
            return
        }

        val notice = response.optJSONObject(FIELD_NOTICE) ?: return
        val id = notice.optString(KEY_ID)
        val message = notice.optString(KEY_MESSAGE).trim()
        val kind = runCatching {
            Kind.valueOf(notice.optString(KEY_KIND).uppercase(Locale.ROOT))
        }.getOrNull()
        /**
         * org.json's isNull is also true for a missing key, so an absent expiry means the notice
         * never expires, while an unparseable one aborts the whole update.
         */
        val expiresAt = if (notice.isNull(KEY_EXPIRES_AT)) {
            null
        } else {
            notice.optString(KEY_EXPIRES_AT).parseServerDate() ?: return
        }
        if (id.isBlank() || message.isBlank() || message.length > 500 || kind == null) return

        preferences.edit()
            .putString(KEY_ID, id)
            .putString(KEY_KIND, kind.name)
            .putString(KEY_MESSAGE, message)
            .also { editor ->
                if (expiresAt == null) editor.remove(KEY_EXPIRES_AT) else editor.putLong(KEY_EXPIRES_AT, expiresAt)
            }
            .apply()
    }

    fun readActive(nowEpochMs: Long = System.currentTimeMillis()): Notice? {
        val id = preferences.getString(KEY_ID, null) ?: return null
        val message = preferences.getString(KEY_MESSAGE, null)?.takeIf(String::isNotBlank) ?: return null
        // A stored kind that no longer matches an enum value yields null without clearing storage.
        val kind = preferences.getString(KEY_KIND, null)
            ?.let { runCatching { Kind.valueOf(it) }.getOrNull() }
            ?: return null
        // contains is checked first because the 0L default would otherwise be read as an expiry.
        // An expiry equal to now already counts as expired.
        val expiresAt = if (preferences.contains(KEY_EXPIRES_AT)) preferences.getLong(KEY_EXPIRES_AT, 0L) else null
        if (expiresAt != null && expiresAt <= nowEpochMs) {
            clear()
            return null
        }
        return Notice(id, kind, message, expiresAt)
    }

    private fun clear() {
        preferences.edit().clear().apply()
    }

    private fun String.parseServerDate(): Long? = runCatching {
        // The pattern's Z letter parses numeric offsets such as +0000, so a trailing Z is
        // rewritten. The pattern also requires milliseconds, and non-lenient parsing rejects
        // out-of-range fields.
        val normalized = if (endsWith("Z")) dropLast(1) + "+0000" else this
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(normalized)?.time
    }.getOrNull()

    private companion object {
        const val FIELD_NOTICE = "customer_notice"
        const val KEY_ID = "id"
        const val KEY_KIND = "kind"
        const val KEY_MESSAGE = "message"
        const val KEY_EXPIRES_AT = "expires_at"
    }
}
