/*
 * Stores a chosen lux value as the pending app-theme threshold, then calls checkChanges and
 * updateSettingsList.
 */
package com.evtavan.headunitrevived.main

class AppThemeLuxUpdater(private val fragment: DarkModeFragment) : (Int) -> Unit {
    override fun invoke(newLux: Int) {
        fragment.pendingAppThemeThresholdLux = newLux
        fragment.checkChanges()
        fragment.updateSettingsList()
    }
}
