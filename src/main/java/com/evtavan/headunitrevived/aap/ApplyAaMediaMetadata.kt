package com.evtavan.headunitrevived.aap

import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.aap.protocol.proto.MediaPlayback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.applyAaMediaMetadata(
        service: AapService,
        meta: MediaPlayback.MediaMetaData
) {
        // An absent or empty album-art field gives a null bitmap, which is still applied.
        val albumArtBytes = if (meta.hasAlbumArt() && !meta.albumArt.isEmpty) meta.albumArt.toByteArray() else null
        val bitmap = if (albumArtBytes != null) service.decodeAlbumArt(albumArtBytes) else null

        // Skip the main-thread update if this coroutine was cancelled while decoding.
        if (!isActive) return

        withContext(Dispatchers.Main) {
            if (service.isDestroying) return@withContext
            if (!App.provide(service).settings.syncMediaSessionWithAaMetadata) return@withContext

            // If a newer metadata message arrived while we were decoding album art,
            // drop this result so we do not briefly resurrect stale song/image data.
            if (service.lastAaMediaMetadata !== meta) return@withContext

            service.cachedAaAlbumArtBitmap = bitmap
            service.applyAaMediaMetadataToSession(meta, bitmap)
            service.updateMediaNotification(meta)
        }
}
