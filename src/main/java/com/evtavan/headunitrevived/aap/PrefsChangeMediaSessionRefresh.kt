/*
 * Passes a preference change on to the media session metadata refresh.
 */
package com.evtavan.headunitrevived.aap

internal fun AapService.onPrefsChangeRefreshMediaSession() {
        refreshMediaSessionMetadataForPrefsChange()
}
