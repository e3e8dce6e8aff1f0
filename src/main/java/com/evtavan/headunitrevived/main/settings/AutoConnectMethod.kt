/*
 * Describes one auto-connect option with string-resource labels and a mutable enabled flag.
 */
package com.evtavan.headunitrevived.main.settings

import androidx.annotation.StringRes

data class AutoConnectMethod(
    val id: String,
    @StringRes val nameResId: Int,
    @StringRes val descriptionResId: Int,
    var isEnabled: Boolean
)
