package com.evtavan.headunitrevived.byd

import android.content.Context
import android.content.ContextWrapper

/** The context the BYD vehicle API gets: the application's, whose permissions the SDK checks. */
internal class BydPermissionContext(base: Context) : ContextWrapper(base.applicationContext)
