/*
 * Creates a backup through the backup manager's legacy-file export and returns that file.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import com.evtavan.headunitrevived.utils.SettingsBackupManager
import java.io.File

internal fun shareNewSettingsBackupFile(context: Context): File {
    return SettingsBackupManager.exportToLegacyFile(context)
}
