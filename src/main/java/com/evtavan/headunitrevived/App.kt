package com.evtavan.headunitrevived

import android.app.Application
import android.content.Context
import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.utils.Settings

class App : Application() {
    val settings: Settings by lazy { Settings(this) }
    val commManager: CommManager by lazy { CommManager() }

    companion object {
        /** The process's one App, which holds the one [Settings] and the one [CommManager]. */
        fun provide(context: Context): App = context.applicationContext as App
    }
}
