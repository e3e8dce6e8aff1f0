/*
 * Guides the user to a setting that lets the app start in the background. It prefers a BYD
 * app-start-management screen when one resolves, and otherwise uses this app's details page or the
 * general settings. Both public entry points build the same two candidate intents, keep those that
 * pass canResolveByd, and try them in order until a launch does not throw. show puts a guidance
 * dialog in front first, while openDirect launches at once. onSettingsOpened runs at most once per
 * launch attempt, after a successful launch, and anything it throws is swallowed.
 */
package com.evtavan.headunitrevived.main

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.utils.TmFonts
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.roundToInt

internal object BackgroundStartupSettings {

    /**
     * The component and the action both target this package, and canResolveByd rejects any match
     * from another package.
     */
    private const val BYD_PACKAGE = "com.byd.appstartmanagement"
    private const val BYD_ACTIVITY = "com.byd.appstartmanagement.frame.AppStartManagement"
    private const val BYD_ACTION = "android.intent.action.BYD_APPSTARTMANAGEMENT"

    fun show(activity: Activity, onSettingsOpened: () -> Unit = {}) {
        if (!activity.canShow()) return

        val directIntent = Intent()
            .setComponent(ComponentName(BYD_PACKAGE, BYD_ACTIVITY))
        val actionIntent = Intent(BYD_ACTION).setPackage(BYD_PACKAGE)
        // filter keeps list order, so the explicit component is tried before the action. An empty
        // list means no usable BYD screen, and the dialog then switches to the generic text.
        val bydTargets = listOf(directIntent, actionIntent).filter { activity.canResolveByd(it) }

        showGuidance(
            activity = activity,
            bydTargets = bydTargets,
            onSettingsOpened = onSettingsOpened
        )
    }

    fun openDirect(activity: Activity, onSettingsOpened: () -> Unit = {}) {
        if (!activity.canShow()) return

        val directIntent = Intent()
            .setComponent(ComponentName(BYD_PACKAGE, BYD_ACTIVITY))
        val actionIntent = Intent(BYD_ACTION).setPackage(BYD_PACKAGE)
        val bydTargets = listOf(directIntent, actionIntent).filter { activity.canResolveByd(it) }
        // any stops at the first target whose launch does not throw.
        val opened = if (bydTargets.isEmpty()) {
            activity.openGenericSettings()
        } else {
            bydTargets.any { activity.tryLaunch(it) }
        }
        // If BYD targets resolved but every launch threw, generic settings are tried next. If
        // there were no targets, openGenericSettings has already run and shown its toast, so it is
        // not retried.
        if (opened) {
            runCatching { onSettingsOpened() }
        } else if (bydTargets.isNotEmpty() && activity.openGenericSettings()) {
            runCatching { onSettingsOpened() }
        }
    }

    // Only accept an exported, enabled activity that really belongs to the BYD package.
    private fun Activity.canResolveByd(intent: Intent): Boolean {
        return try {
            val resolved = packageManager.resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo ?: return false
            resolved.packageName == BYD_PACKAGE &&
                resolved.exported &&
                resolved.enabled &&
                resolved.applicationInfo.enabled
        } catch (e: RuntimeException) {
            false
        }
    }

    private fun showGuidance(
        activity: Activity,
        bydTargets: List<Intent>,
        onSettingsOpened: () -> Unit
    ) {
        if (!activity.canShow()) return
        try {
            val builder = MaterialAlertDialogBuilder(activity, R.style.TmLightDialog)
            // Views use the builder's themed context so they follow TmLightDialog rather than the
            // activity theme.
            val dialogContext = builder.context
            val typefaces = TmFonts.family(activity)

            val title = TextView(dialogContext).apply {
                setText(R.string.tm_background_startup_dialog_title)
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.WHITE)
                textSize = 21f
                typeface = typefaces.medium
                gravity = Gravity.START
                setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 12))
            }

            // The text depends only on whether any BYD target resolved.
            val message = TextView(dialogContext).apply {
                setText(
                    if (bydTargets.isNotEmpty()) R.string.tm_background_startup_byd_instructions
                    else R.string.tm_background_startup_generic_instructions
                )
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.WHITE)
                textSize = 17f
                typeface = typefaces.regular
                gravity = Gravity.START
                // Adds 3 dp of extra space between lines without scaling the line height.
                setLineSpacing(dp(activity, 3).toFloat(), 1f)
                setPadding(dp(activity, 24), 0, dp(activity, 24), dp(activity, 12))
            }

            val content = ScrollView(dialogContext).apply {
                setBackgroundColor(Color.WHITE)
                addView(message)
            }

            val dialog = builder
                .setCustomTitle(title)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.tm_background_startup_open_settings) { _, _ ->
                    val opened = if (bydTargets.isEmpty()) {
                        activity.openGenericSettings()
                    } else {
                        bydTargets.any { activity.tryLaunch(it) }
                    }
                    if (opened) {
                        runCatching { onSettingsOpened() }
                    } else if (bydTargets.isNotEmpty()) {
                        // When every BYD target threw, the dialog is shown again with an empty
                        // list. This switches to the generic text, and the next press opens
                        // generic settings, so the recursion goes one level at most.
                        showGuidance(activity, emptyList(), onSettingsOpened)
                    }
                }
                .create()

            // Window and button styling come after show; the safe calls on getButton skip any
            // button that is absent.
            dialog.show()
            dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(activity, 24).toFloat()
            })
            listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).forEach { which ->
                dialog.getButton(which)?.apply {
                    setTextColor(Color.BLACK)
                    ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(Color.WHITE))
                    typeface = typefaces.medium
                    isAllCaps = false
                }
            }
        } catch (e: RuntimeException) {
            // Any failure while building or showing the dialog falls back to a toast.
            activity.showUnavailable()
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, 24 dp at density 2.625 gives 63 px.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).roundToInt()

    private fun Activity.openGenericSettings(): Boolean {
        val appDetails = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        // Short-circuits, so general settings are tried only when the app details page fails to
        // launch.
        val opened = tryLaunch(appDetails) || tryLaunch(Intent(Settings.ACTION_SETTINGS))
        if (!opened) showUnavailable()
        return opened
    }

    private fun Activity.tryLaunch(intent: Intent): Boolean {
        // A finishing or destroyed activity reports failure without calling startActivity.
        if (!canShow()) return false
        return try {
            startActivity(intent)
            true
        } catch (e: RuntimeException) {
            false
        }
    }

    private fun Activity.canShow(): Boolean =
        !isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed)

    private fun Activity.showUnavailable() {
        if (!canShow()) return
        try {
            // A failing toast is ignored, since this is already the last fallback.
            Toast.makeText(this, R.string.tm_background_startup_unavailable, Toast.LENGTH_LONG).show()
        } catch (e: RuntimeException) {
        }
    }
}
