package com.evtavan.headunitrevived

import android.app.Application
import android.content.Context
import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.connection.WirelessProjectionModeController
import com.evtavan.headunitrevived.utils.ServiceNotification
import com.evtavan.headunitrevived.utils.Settings

class App : Application() {
    val settings: Settings by lazy { Settings(this) }
    val commManager: CommManager by lazy { CommManager() }

    override fun onCreate() {
        super.onCreate()
        ServiceNotification.createChannel(this)
        // The stored wireless mode takes effect at once: Android Auto is told, and CarPlay standby
        // is armed again after a process start.
        WirelessProjectionModeController.reconcile(this, "App.onCreate")
        WirelessProjectionModeController.rearmCarPlayAfterProcessStart(this, "App.onCreate")
    }

    companion object {
        /** The process's one App, which holds the one [Settings] and the one [CommManager]. */
        fun provide(context: Context): App = context.applicationContext as App
    }
}
