/*
 * Delegates importing settings from a URI to the backup manager and passes its result through.
 */
package com.evtavan.headunitrevived.main

import android.content.Context
import android.net.Uri
import com.evtavan.headunitrevived.utils.SettingsBackupManager

internal fun importSettingsFromUri(context: Context, uri: Uri) = SettingsBackupManager.importFromUri(context, uri)
