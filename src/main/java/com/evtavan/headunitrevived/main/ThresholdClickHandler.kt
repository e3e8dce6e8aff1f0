/*
 * On click, opens a lux slider when isSensor is true, otherwise a 0–255 brightness slider. The
 * chosen value goes back through the threshold updaters rather than the app-theme ones.
 */
package com.evtavan.headunitrevived.main

class ThresholdClickHandler(
    private val isSensor: Boolean,
    private val fragment: DarkModeFragment,
    private val title: String,
    private val hint: String,
    private val currentValue: Int?,
    private val nmCurrentReading: String
) : (String) -> Unit {
    override fun invoke(unused: String) {
        if (isSensor) {
            // A null current value starts the lux slider at 0.
            fragment.showLuxSliderDialog(title, hint, currentValue ?: 0, nmCurrentReading, ThresholdLuxUpdater(fragment))
        } else {
            // A null current value starts this slider at 100, with a maximum of 255.
            fragment.showSliderDialog(title, hint, currentValue ?: 100, "0", "255", ThresholdValueFormatter, nmCurrentReading, 255, ThresholdBrightnessUpdater(fragment))
        }
    }
}
