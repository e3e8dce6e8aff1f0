/*
 * Passes a preference change on to the connection manager so it recomputes audio gains.
 */
package com.evtavan.headunitrevived.aap

internal fun AapService.updateAudioGainsOnPrefsChange() {
        commManager.updateAudioGains()
}
