/*
 * Builds the CarPlay OEM icon set from one drawable and caches it for the life of the process.
 * load decodes the resource, encode scales it to each size, paints it over white and compresses it
 * to PNG, and each result becomes a map with image data, width, height and a prerendered flag.
 * Double-checked locking on a volatile field makes concurrent first calls encode only once.
 */
package com.evtavan.headunitrevived.carplay.airplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.utils.AppLog
import java.io.ByteArrayOutputStream

/** OEM icon variants for CarPlay, encoded as PNG. */
object CarPlayOemIcons {

    private val ICON_SIZES = intArrayOf(120, 180, 256)

    @Volatile
    private var cached: Array<Map<String, Any>>? = null
    private val lock = Any()

    /** Encodes the brand mark once in every size and caches the result. */
    fun load(context: Context): Array<Map<String, Any>> {
        cached?.let { return it }
        synchronized(lock) {
            cached?.let { return it }

            val source = BitmapFactory.decodeResource(context.resources, R.drawable.tm_brand_mark)
                ?: return emptyArray<Map<String, Any>>()
            try {
                // Sizes whose PNG compression fails are dropped, so the array can hold fewer than
                // three entries.
                cached = ICON_SIZES.asList().mapNotNull { encode(source, it) }.toTypedArray()
                AppLog.i("CarPlay OEM icon prepared: variants=${cached?.size ?: 0}")
            } finally {
                // The source bitmap is recycled even if encoding throws, and the cache keeps only
                // the encoded bytes.
                source.recycle()
            }
            return cached!!
        }
    }

    // Transparency is flattened onto a white background.
    private fun encode(source: Bitmap, size: Int): Map<String, Any>? {
        val scaled = Bitmap.createScaledBitmap(source, size, size, true)
        val flattened = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(flattened).apply {
            drawColor(Color.WHITE)
            drawBitmap(scaled, 0f, 0f, null)
        }
        try {
            val output = ByteArrayOutputStream()
            if (!flattened.compress(Bitmap.CompressFormat.PNG, 100, output)) return null
            return mapOf(
                "imageData" to output.toByteArray(),
                "widthPixels" to size.toLong(),
                "heightPixels" to size.toLong(),
                "prerendered" to true
            )
        } finally {
            flattened.recycle()
            // createScaledBitmap can return the source itself when the size already matches, and
            // load still owns and recycles that bitmap.
            if (scaled !== source) scaled.recycle()
        }
    }
}
