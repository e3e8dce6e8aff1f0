/*
 * Delegates settings export to the backup manager's Downloads-file export and returns the
 * resulting file.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import com.evtavan.headunitrevived.utils.SettingsBackupManager
import java.io.File

internal fun exportSettingsDownloadsFile(context: Context): File {
    return SettingsBackupManager.exportToDownloadsFile(context)
}
