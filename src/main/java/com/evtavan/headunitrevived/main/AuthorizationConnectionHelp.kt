/*
 * Builds and shows a modal dialog with two ways to get Internet access for authorization: opening
 * the device's connectivity settings, or starting a Bluetooth PAN uplink through the phone. The
 * content is built in code as a vertical LinearLayout holding a header row (icon, title, close
 * button), a message, and then one card per option from a local helper. Each card dismisses the
 * dialog before running its action. Sizes are in dp and converted with the display density, and
 * the backgrounds are rounded GradientDrawables.
 */
package com.evtavan.headunitrevived.main

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.Gravity
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.carplay.WiredBluetoothPanUplink
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.utils.Settings
import com.evtavan.headunitrevived.utils.TmFonts
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

object AuthorizationConnectionHelp {
    /**
     * Returns the dialog after it has already been shown, so the caller can dismiss it later.
     */
    fun show(activity: android.app.Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        // Views are built from the builder's themed context rather than the activity, so they pick
        // up the dialog theme.
        val context = builder.context
        val fonts = TmFonts.family(context)
        val ink = ContextCompat.getColor(context, R.color.tm_ink)
        val muted = ContextCompat.getColor(context, R.color.tm_v4_text_secondary)
        val content = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = rounded(context, Color.WHITE, 28)
            setPadding(dp(context, 28), dp(context, 24), dp(context, 28), dp(context, 24))
        }
        // The click listeners refer to the dialog before create() assigns it below. Those
        // listeners only fire after show(), so the variable is always set by then.
        lateinit var dialog: AlertDialog
        content.addView(android.widget.LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = android.widget.LinearLayout.HORIZONTAL
            addView(android.widget.ImageView(context).apply {
                background = rounded(context, ink, 18)
                setImageResource(R.drawable.ic_huge_wifi)
                setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                contentDescription = null
                setPadding(dp(context, 13), dp(context, 13), dp(context, 13), dp(context, 13))
            }, android.widget.LinearLayout.LayoutParams(dp(context, 54), dp(context, 54)))
            addView(android.widget.TextView(context).apply {
                setText(R.string.tm_dual_connection_title)
                typeface = fonts.medium
                textSize = 23f
                setTextColor(ink)
            }, android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginStart = dp(context, 14) })
            addView(android.widget.ImageButton(context).apply {
                background = rounded(context, ContextCompat.getColor(context, R.color.tm_v4_background), 16)
                setImageResource(R.drawable.ic_huge_close)
                setColorFilter(muted, PorterDuff.Mode.SRC_IN)
                // Closing only dismisses the dialog and runs no option action, so the "later"
                // label fits as its accessibility text.
                contentDescription = context.getString(R.string.tm_dual_later)
                setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10))
                setOnClickListener { dialog.dismiss() }
            }, android.widget.LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)))
        })
        content.addView(android.widget.TextView(context).apply {
            setText(R.string.tm_dual_connection_message)
            typeface = fonts.regular
            textSize = 15f
            setTextColor(muted)
            setLineSpacing(dp(context, 3).toFloat(), 1f)
        }, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(context, 16) })
        // The dialog is created before the option cards exist. The cards still appear because they
        // are added to the same content view that was passed to setView.
        dialog = builder.setView(content).create()
        // Appends one option card to the end of content, so call order sets display order. A
        // primary card uses an ink fill with white text and no border. Any other card uses the
        // active-card colour with a 1 dp border.
        fun choice(icon: Int, title: Int, detail: Int, primary: Boolean, action: () -> Unit) {
            val panel = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = rounded(
                    context,
                    if (primary) ink else ContextCompat.getColor(context, R.color.tm_v4_active_card),
                    18,
                    stroke = if (primary) 0 else 1,
                    strokeColor = ContextCompat.getColor(context, R.color.tm_v4_border)
                )
                setPadding(dp(context, 17), dp(context, 14), dp(context, 17), dp(context, 14))
                isClickable = true
                isFocusable = true
                // The system selector is drawn over the rounded background to give pressed
                // feedback without replacing it.
                foreground = context.getDrawable(android.R.drawable.list_selector_background)
                setOnClickListener {
                    // The dialog is dismissed before the action runs, so a settings screen or the
                    // Bluetooth flow opens with nothing left on top.
                    dialog.dismiss()
                    action()
                }
            }
            panel.addView(android.widget.ImageView(context).apply {
                background = rounded(context, if (primary) Color.WHITE else ink, 14)
                setImageResource(icon)
                setColorFilter(if (primary) ink else Color.WHITE, PorterDuff.Mode.SRC_IN)
                contentDescription = null
                setPadding(dp(context, 9), dp(context, 9), dp(context, 9), dp(context, 9))
            }, android.widget.LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)))
            panel.addView(android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                addView(android.widget.TextView(context).apply {
                    setText(title)
                    typeface = fonts.medium
                    textSize = 16f
                    setTextColor(if (primary) Color.WHITE else ink)
                })
                addView(android.widget.TextView(context).apply {
                    setText(detail)
                    typeface = fonts.regular
                    textSize = 13f
                    // This is white at alpha 0xD9 (217 of 255, about 85% opacity), which softens
                    // the detail text on the dark primary card.
                    setTextColor(if (primary) 0xD9FFFFFF.toInt() else muted)
                }, android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(context, 2) })
            }, android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply { marginStart = dp(context, 13) })
            content.addView(panel, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, 13) })
        }
        choice(
            R.drawable.ic_huge_wifi,
            R.string.tm_dual_screen_internet,
            R.string.tm_dual_screen_internet_hint,
            true
        ) {
            // From Android 10 (Q), the Internet connectivity panel opens over the app. Older
            // versions open the full Wi-Fi settings screen.
            val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY
            } else {
                android.provider.Settings.ACTION_WIFI_SETTINGS
            }
            // Fall back to the general settings screen if the specific one cannot be opened
            runCatching {
                activity.startActivity(Intent(action))
            }.onFailure {
                // If the general settings screen also fails to open, the error is swallowed and
                // nothing else happens.
                runCatching { activity.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) }
            }
        }
        choice(
            R.drawable.ic_huge_bluetooth,
            R.string.tm_dual_phone_internet,
            R.string.tm_dual_phone_internet_hint,
            false
        ) {
            // The stored auto-uplink preference is set first. Standby is started next, and then
            // the uplink is requested, all under the same reason string.
            Settings(activity).wiredBluetoothPanAutoUplink = true
            WiredBluetoothPanUplink.startStandby(
                activity,
                "manual authorization Internet request"
            )
            WiredBluetoothPanUplink.requestIfNeeded(
                activity,
                "manual authorization Internet request"
            ) { connected ->
                if (connected) {
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        // Runs only when the request reports connected. It is skipped entirely if
                        // the activity is not a LifecycleOwner, and it is cancelled along with the
                        // activity's lifecycle scope.
                        ActivationManager(activity).sync()
                    }
                }
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * Converts dp to pixels with rounding. For example, 28 dp at density 2.75 gives 77 px.
     */
    private fun dp(context: android.content.Context, value: Int) =
        (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * Makes a rounded rectangle filled with color. The radius and the optional stroke width are
     * both given in dp, and a stroke of 0 or less draws no border.
     */
    private fun rounded(
        context: android.content.Context,
        color: Int,
        radius: Int = 24,
        stroke: Int = 0,
        strokeColor: Int = Color.TRANSPARENT
    ) = android.graphics.drawable.GradientDrawable().apply {
        shape = android.graphics.drawable.GradientDrawable.RECTANGLE
        cornerRadius = dp(context, radius).toFloat()
        setColor(color)
        // The stroke width is also scaled, so a 1 dp border at density 2 becomes 2 px.
        if (stroke > 0) setStroke(dp(context, stroke), strokeColor)
    }
}
