/*
 * Delegates resetting settings to defaults to the backup manager and passes its result through.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import com.evtavan.headunitrevived.utils.SettingsBackupManager

internal fun resetSettingsToDefaults(context: Context) = SettingsBackupManager.resetFromContext(context)
