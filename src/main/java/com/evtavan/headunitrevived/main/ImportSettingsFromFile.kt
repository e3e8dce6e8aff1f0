/*
 * Delegates importing settings from a file to the backup manager and passes its result through.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import com.evtavan.headunitrevived.utils.SettingsBackupManager
import java.io.File

internal fun importSettingsFromFile(context: Context, file: File) = SettingsBackupManager.importFromFile(context, file)
