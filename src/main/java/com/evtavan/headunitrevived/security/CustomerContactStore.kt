/*
 * Stores one customer phone number in private shared preferences and passes it through
 * CustomerPhonePolicy both when it is saved and when it is read back.
 */
package com.evtavan.headunitrevived.security

import android.content.Context
import android.content.SharedPreferences

class CustomerContactStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "tm_customer_contact",
        Context.MODE_PRIVATE,
    )

    fun readPhone(): String? = preferences.getString(KEY_PHONE, null)?.let(CustomerPhonePolicy::normalize)

    fun savePhone(phone: String) {
        // Input the policy rejects throws IllegalArgumentException before anything is written.
        val normalized = requireNotNull(CustomerPhonePolicy.normalize(phone))
        preferences.edit().putString(KEY_PHONE, normalized).apply()
    }

    private companion object {
        const val KEY_PHONE = "contact_phone"
    }
}
