package com.evtavan.headunitrevived.main

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.evtavan.headunitrevived.R

/**
 * The thresholds of the night and app-theme modes, as the slider dialogs set them. The values wait
 * here until they are saved.
 */
class DarkModeFragment : Fragment() {
    var pendingThresholdBrightness: Int? = null
    var pendingThresholdLux: Int? = null
    var pendingAppThemeThresholdBrightness: Int? = null
    var pendingAppThemeThresholdLux: Int? = null

    /** True while any threshold has a value that is not saved yet. */
    var hasPendingChanges = false
        private set

    fun checkChanges() {
        hasPendingChanges = listOf(
            pendingThresholdBrightness, pendingThresholdLux, pendingAppThemeThresholdBrightness, pendingAppThemeThresholdLux
        ).any { it != null }
    }

    /** Shows the pending values in the screen's list, when it has one. */
    fun updateSettingsList() {
        (view as? TextView)?.text = listOf(pendingThresholdBrightness, pendingThresholdLux, pendingAppThemeThresholdBrightness, pendingAppThemeThresholdLux)
            .joinToString(" / ") { it?.toString() ?: "-" }
    }

    fun showSliderDialog(
        title: String,
        hint: String,
        initial: Int,
        minLabel: String,
        maxLabel: String,
        format: (Int) -> String,
        reading: String,
        max: Int,
        onSet: (Int) -> Unit
    ) {
        val label = TextView(requireContext()).apply { text = format(initial) }
        val slider = SeekBar(requireContext()).apply {
            this.max = max
            progress = initial
            setOnSeekBarChangeListener(SliderChangeListener(label, format))
        }
        showDialog(title, listOf(hint, "$minLabel – $maxLabel", reading), label, slider, onSet)
    }

    fun showLuxSliderDialog(title: String, hint: String, initial: Int, reading: String, onSet: (Int) -> Unit) {
        val label = TextView(requireContext()).apply { text = "$initial Lux" }
        val slider = SeekBar(requireContext()).apply {
            max = MAX_LUX
            progress = initial
            setOnSeekBarChangeListener(LuxSliderChangeListener(label))
        }
        showDialog(title, listOf(hint, reading), label, slider, onSet)
    }

    private fun showDialog(title: String, lines: List<String>, label: TextView, slider: SeekBar, onSet: (Int) -> Unit) {
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            lines.filter { it.isNotBlank() }.forEach { line -> addView(TextView(context).apply { text = line }) }
            addView(label)
            addView(slider)
        }
        AlertDialog.Builder(requireContext(), R.style.TmLightDialog)
            .setTitle(title)
            .setView(content)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ -> onSet(slider.progress) }
            .show()
    }

    private companion object {
        const val MAX_LUX = 1_000
    }
}
