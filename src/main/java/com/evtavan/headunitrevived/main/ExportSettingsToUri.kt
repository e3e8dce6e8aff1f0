/*
 * Delegates writing exported settings to the given URI to the backup manager.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import android.net.Uri
import com.evtavan.headunitrevived.utils.SettingsBackupManager

internal fun exportSettingsToUri(context: Context, uri: Uri) {
    SettingsBackupManager.exportToUri(context, uri)
}
