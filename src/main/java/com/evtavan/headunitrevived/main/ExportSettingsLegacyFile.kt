/*
 * Delegates settings export to the backup manager's legacy-file export and returns the resulting
 * file.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import com.evtavan.headunitrevived.utils.SettingsBackupManager
import java.io.File

internal fun exportSettingsLegacyFile(context: Context): File {
    return SettingsBackupManager.exportToLegacyFile(context)
}
