/*
 * Reads the physical panel size and computes stream and on-screen rectangles that keep the aspect
 * ratio. A size from physicalPanelSize can go to fitToPanel to get a stream size no larger than a
 * maximum. fitInside centres a stream of a given size in a container, and mapLocalTouch turns
 * surface touches into stream coordinates. Every method guards against zero or negative sizes
 * before dividing, either by clamping or, in mapLocalTouch, by returning null.
 */
package com.evtavan.headunitrevived.carplay

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Maps between physical panel pixels and the stream, without stretching either side. */
object CarPlayDisplayGeometry {

    /**
     * Returns the physical panel size of the default display, at least 1 x 1.
     */
    @Suppress("DEPRECATION")
    fun physicalPanelSize(context: Context): CarPlayPixelSize {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = windowManager.defaultDisplay
        // From API 23 on, the display mode's physical width and height come first, but only when
        // both are positive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val mode = defaultDisplay.mode
            if (mode.physicalWidth > 0 && mode.physicalHeight > 0) {
                return CarPlayPixelSize(
                    width = mode.physicalWidth,
                    height = mode.physicalHeight
                )
            }
        }
        // The fallback uses the largest window bounds from API 30 on, and the real display size
        // before that; each side is then clamped to at least 1.
        val panel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.maximumWindowMetrics.bounds
            CarPlayPixelSize(bounds.width(), bounds.height())
        } else {
            val realSize = Point()
            @Suppress("DEPRECATION")
            defaultDisplay.getRealSize(realSize)
            CarPlayPixelSize(realSize.x, realSize.y)
        }
        return CarPlayPixelSize(
            width = panel.width.coerceAtLeast(1),
            height = panel.height.coerceAtLeast(1)
        )
    }

    /**
     * Returns the largest CarPlay pixel rectangle that fits the panel while preserving its aspect.
     * The panel is first turned to match the orientation of the maximum size.
     */
    fun fitToPanel(
        maximumWidth: Int,
        maximumHeight: Int,
        panelWidth: Int,
        panelHeight: Int
    ): CarPlayPixelSize {
        var maximumWidth = maximumWidth
        var maximumHeight = maximumHeight
        // Maximums are at least 2 so the even floor at the end can never give 0, and panel sides
        // are at least 1 so the aspect division is defined.
        maximumWidth = maximumWidth.coerceAtLeast(2)
        maximumHeight = maximumHeight.coerceAtLeast(2)
        var panelWidth = panelWidth
        var panelHeight = panelHeight
        panelWidth = panelWidth.coerceAtLeast(1)
        panelHeight = panelHeight.coerceAtLeast(1)

        val streamIsLandscape = maximumWidth >= maximumHeight
        val panelIsLandscape = panelWidth >= panelHeight
        // When orientations differ the panel sides are swapped, so a portrait 800 x 1280 panel
        // counts as 1280 x 800 for a landscape stream and the result keeps the maximum's
        // orientation.
        if (streamIsLandscape != panelIsLandscape) {
            val width = panelWidth
            panelWidth = panelHeight
            panelHeight = width
        }

        val streamAspect = maximumWidth.toDouble() / maximumHeight.toDouble()
        val panelAspect = panelWidth.toDouble() / panelHeight.toDouble()
        // A panel narrower than the stream keeps the full maximum height and shrinks the width;
        // otherwise the full width is kept. For 1920 x 1080 and a 1280 x 800 panel, 1.6 < 1.78
        // gives 1728 x 1080.
        val raw = if (panelAspect < streamAspect) {
            CarPlayPixelSize(
                width = (maximumHeight.toDouble() * panelAspect).roundToInt(),
                height = maximumHeight
            )
        } else {
            CarPlayPixelSize(
                width = maximumWidth,
                height = (maximumWidth.toDouble() / panelAspect).roundToInt()
            )
        }
        // Floor both dimensions to even values within the maximum bounds.
        val width = raw.width.coerceIn(2, maximumWidth) and 1.inv()
        val height = raw.height.coerceIn(2, maximumHeight) and 1.inv()
        return CarPlayPixelSize(width = width, height = height)
    }

    /**
     * Returns the largest rectangle matching [streamWidth] x [streamHeight] that fits inside the
     * container, centred in it.
     */
    fun fitInside(
        streamWidth: Int,
        streamHeight: Int,
        containerWidth: Int,
        containerHeight: Int
    ): CarPlayContentRect {
        val srcWidth = streamWidth.coerceAtLeast(1)
        val srcHeight = streamHeight.coerceAtLeast(1)
        val dstWidth = containerWidth.coerceAtLeast(1)
        val dstHeight = containerHeight.coerceAtLeast(1)
        val srcAspect = srcWidth.toDouble() / srcHeight.toDouble()
        val dstAspect = dstWidth.toDouble() / dstHeight.toDouble()

        val contentWidth: Int
        val contentHeight: Int
        // A container wider than the stream's aspect fills its height and leaves side bars;
        // otherwise it fills its width and leaves top and bottom bars. The rounded side is clamped
        // to the container.
        if (dstAspect > srcAspect) {
            contentHeight = dstHeight
            contentWidth = (contentHeight.toDouble() * srcAspect).roundToInt()
                .coerceIn(1, dstWidth)
        } else {
            contentWidth = dstWidth
            contentHeight = (contentWidth.toDouble() / srcAspect).roundToInt()
                .coerceIn(1, dstHeight)
        }
        // Integer halving centres the content and puts any odd leftover pixel on the right or
        // bottom; 1920 x 1080 in 800 x 800 gives 800 x 450 at top 175.
        return CarPlayContentRect(
            left = (dstWidth - contentWidth) / 2,
            top = (dstHeight - contentHeight) / 2,
            width = contentWidth,
            height = contentHeight
        )
    }

    /**
     * Converts a touch in the surface's coordinate space to the CarPlay stream space.
     * Returns null for coordinates outside the surface or for non-positive sizes.
     */
    fun mapLocalTouch(
        localX: Float,
        localY: Float,
        surfaceWidth: Int,
        surfaceHeight: Int,
        streamWidth: Int,
        streamHeight: Int
    ): CarPlayTouchPoint? {
        if (surfaceWidth <= 0 || surfaceHeight <= 0 || streamWidth <= 0 || streamHeight <= 0) {
            return null
        }
        if (localX < 0f || localY < 0f || localX >= surfaceWidth || localY >= surfaceHeight) {
            return null
        }
        // Dividing by the last pixel index rather than the size maps the last surface pixel to the
        // full stream size, so x runs from 0 to streamWidth inclusive. On a 1000-wide surface with
        // a 1920-wide stream, x 999 gives 1920 and 499.5 gives 960. The clamp to 1 stops a
        // division by zero on one-pixel surfaces.
        val maxSurfaceX = (surfaceWidth - 1).coerceAtLeast(1).toFloat()
        val maxSurfaceY = (surfaceHeight - 1).coerceAtLeast(1).toFloat()
        return CarPlayTouchPoint(
            x = (localX / maxSurfaceX * streamWidth).roundToInt().coerceIn(0, streamWidth),
            y = (localY / maxSurfaceY * streamHeight).roundToInt().coerceIn(0, streamHeight)
        )
    }
}
