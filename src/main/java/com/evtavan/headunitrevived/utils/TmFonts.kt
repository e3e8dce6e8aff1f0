package com.evtavan.headunitrevived.utils

import android.content.Context
import android.graphics.Typeface

/** The app's two typefaces. No font files ship, so every language uses the system sans-serif. */
object TmFonts {
    data class Family(val regular: Typeface, val medium: Typeface)

    @Suppress("UNUSED_PARAMETER")
    fun family(context: Context, language: String = Settings(context).appLanguage): Family =
        Family(Typeface.create("sans-serif", Typeface.NORMAL), Typeface.create("sans-serif-medium", Typeface.NORMAL))
}
