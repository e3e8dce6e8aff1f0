/*
 * Stores a chosen brightness as the fragment's pending threshold, then calls checkChanges and
 * updateSettingsList, in that order.
 */
package com.evtavan.headunitrevived.main

class ThresholdBrightnessUpdater(private val fragment: DarkModeFragment) : (Int) -> Unit {
    override fun invoke(newVal: Int) {
        fragment.pendingThresholdBrightness = newVal
        fragment.checkChanges()
        fragment.updateSettingsList()
    }
}
