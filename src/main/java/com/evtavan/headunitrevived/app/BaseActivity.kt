package com.evtavan.headunitrevived.app

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import com.evtavan.headunitrevived.utils.Settings
import java.util.Locale

/** The activities' base: every screen shows in the language stored in [Settings.appLanguage]. */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        // A stored "ku" is the old code for Central Kurdish.
        val language = Settings(newBase).appLanguage.let { if (it == "ku") "ckb" else it }.ifBlank { "ar" }
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale(language))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
