/*
 * Builds CarPlay H.264 renderers. Release builds ignore trial registrations and return a no-op
 * Closeable. Debug builds add each trial's eligibility check and factory to a shared registry.
 * Every renderer from create() is a RoutingCarPlayH264Renderer given that registry plus a factory
 * for the legacy renderer.
 */
package com.evtavan.headunitrevived.carplay.adapter

import com.evtavan.headunitrevived.BuildConfig
import java.io.Closeable

internal object CarPlayH264RendererFactory {

    private val registry = VideoRendererLeaseRegistry<CarPlayH264Renderer>()

    fun registerWirelessTrial(
        eligible: () -> Boolean,
        factory: (() -> Boolean) -> CarPlayH264Renderer
    ): Closeable {
        if (!BuildConfig.DEBUG) {
            return Closeable { }
        }
        return registry.register(eligible, factory)
    }

    fun create(): CarPlayH264Renderer {
        return RoutingCarPlayH264Renderer(
            registry = registry,
            legacyFactory = { LegacyCarPlayH264Renderer() }
        )
    }
}
