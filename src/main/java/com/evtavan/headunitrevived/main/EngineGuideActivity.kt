/*
 * Shows a setup guide for one of two projection engines, chosen by an intent extra, and hands the
 * user's choice back to the calling activity as a result. onCreate styles the system bars and
 * fonts, then fills one shared layout for either CarPlay or Android Auto by switching which
 * sections are visible and wiring their buttons. Start buttons finish with RESULT_OK and an action
 * string, while the wireless CarPlay entry launches other activities directly when they resolve.
 * Section visibility has to be settled before the column layout and the entrance animation run,
 * because both read it.
 */
package com.evtavan.headunitrevived.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.CarPlayProjectionActivity
import com.evtavan.headunitrevived.utils.TmFonts
import com.google.android.material.button.MaterialButton

class EngineGuideActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_engine_guide)
        window.statusBarColor = Color.parseColor("#FFF3F4F4")
        window.navigationBarColor = Color.parseColor("#FFF3F4F4")
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Light appearance makes the bar icons dark so they stay readable on the pale bar color
        // set just above.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true

        // A missing extra falls back to CarPlay, and any value other than ENGINE_ANDROID_AUTO also
        // leads to the CarPlay guide in the branch below.
        val engine = intent.getStringExtra(EXTRA_ENGINE) ?: ENGINE_CARPLAY
        // Fonts are applied to views from both guides whatever the engine, so every id listed
        // there must exist in the shared layout.
        configureTypography()
        findViewById<View>(R.id.tm_guide_back).setOnClickListener { finish() }

        if (engine == ENGINE_ANDROID_AUTO) {
            showAndroidAutoGuide()
        } else {
            showCarPlayGuide()
        }
        // Runs last because it animates only the sections that the chosen guide left visible.
        animateContent()
    }

    private fun showCarPlayGuide() {
        findViewById<ImageView>(R.id.tm_guide_engine_logo).setImageResource(R.drawable.tm_carplay_logo)
        findViewById<TextView>(R.id.tm_guide_title).setText(R.string.tm_carplay_guide_title)
        findViewById<TextView>(R.id.tm_guide_subtitle).setText(R.string.tm_carplay_guide_choices_subtitle)
        findViewById<View>(R.id.tm_carplay_steps).isVisible = true
        findViewById<View>(R.id.tm_android_methods).isVisible = false
        findViewById<MaterialButton>(R.id.tm_carplay_start).apply {
            isVisible = true
            setOnClickListener { returnAction(ACTION_START_CARPLAY) }
        }
        // Must run before configureCarPlayColumns, which only picks the side-by-side layout when
        // the wireless card is visible, and this call is what makes it visible in both of its
        // branches.
        configureWirelessCarPlayTrialEntry()
        configureCarPlayColumns()
    }

    /**
     * Hides every CarPlay section, including the wireless and auto-setup cards, so
     * configureCarPlayColumns is not needed on this path.
     */
    private fun showAndroidAutoGuide() {
        findViewById<ImageView>(R.id.tm_guide_engine_logo).setImageResource(R.drawable.tm_android_auto_logo)
        findViewById<TextView>(R.id.tm_guide_title).setText(R.string.tm_android_guide_title)
        findViewById<TextView>(R.id.tm_guide_subtitle).setText(R.string.tm_android_guide_subtitle)
        findViewById<View>(R.id.tm_carplay_steps).isVisible = false
        findViewById<View>(R.id.tm_carplay_auto_setup_card).isVisible = false
        findViewById<View>(R.id.tm_android_methods).isVisible = true
        findViewById<View>(R.id.tm_carplay_start).isVisible = false
        findViewById<View>(R.id.tm_carplay_wireless_card).isVisible = false
        findViewById<MaterialButton>(R.id.tm_android_usb_start).setOnClickListener { returnAction(ACTION_START_ANDROID_USB) }
        findViewById<MaterialButton>(R.id.tm_android_wireless_start).setOnClickListener { returnAction(ACTION_START_ANDROID_WIRELESS) }
    }

    /**
     * The caller receives the chosen action under EXTRA_REQUESTED_ACTION; the guide itself starts
     * nothing for these actions.
     */
    private fun returnAction(action: String) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_REQUESTED_ACTION, action))
        finish()
    }

    private fun configureTypography() {
        // The helper returns a pair destructured as regular and medium; medium goes to titles,
        // badges, step numbers and buttons, regular to body text.
        val (regular, medium) = TmFonts.family(this)
        listOf(
            R.id.tm_guide_title,
            R.id.tm_carplay_wired_title,
            R.id.tm_carplay_wired_badge,
            R.id.tm_carplay_wireless_title,
            R.id.tm_carplay_wireless_badge,
            R.id.tm_carplay_auto_setup_title,
            R.id.tm_android_usb_title,
            R.id.tm_android_wireless_title,
            R.id.tm_carplay_wired_step_1_number,
            R.id.tm_carplay_wired_step_2_number,
            R.id.tm_carplay_wired_step_3_number,
            R.id.tm_carplay_wired_step_4_number,
            R.id.tm_carplay_wireless_step_1_number,
            R.id.tm_carplay_wireless_step_2_number,
            R.id.tm_carplay_wireless_step_3_number,
            R.id.tm_carplay_wireless_step_4_number
        ).forEach { id -> findViewById<TextView>(id).typeface = medium }
        listOf(
            R.id.tm_guide_subtitle,
            R.id.tm_carplay_wired_text,
            R.id.tm_carplay_wired_step_auth,
            R.id.tm_carplay_wired_step_internet,
            R.id.tm_carplay_wired_step_usb,
            R.id.tm_carplay_wired_step_allow,
            R.id.tm_carplay_wireless_text,
            R.id.tm_carplay_auto_setup_description,
            R.id.tm_carplay_check_traffic_mart,
            R.id.tm_carplay_check_background,
            R.id.tm_carplay_check_iphone_pairing,
            R.id.tm_carplay_check_radios,
            R.id.tm_android_usb_text,
            R.id.tm_android_wireless_text
        ).forEach { id -> findViewById<TextView>(id).typeface = regular }
        listOf(
            R.id.tm_carplay_start,
            R.id.tm_carplay_auto_setup_button,
            R.id.tm_android_usb_start,
            R.id.tm_android_wireless_start,
            R.id.tm_carplay_wireless_trial
        ).forEach { id -> findViewById<MaterialButton>(id).typeface = medium }
    }

    private fun configureWirelessCarPlayTrialEntry() {
        val panel = findViewById<View>(R.id.tm_carplay_wireless_card)
        val button = findViewById<MaterialButton>(R.id.tm_carplay_wireless_trial)
        val autoSetupPanel = findViewById<View>(R.id.tm_carplay_auto_setup_card)
        val autoSetupButton = findViewById<MaterialButton>(R.id.tm_carplay_auto_setup_button)
        val activityIntent = Intent()
            .setClassName(packageName, WIRELESS_CARPLAY_LAB_ACTIVITY)
            .putExtra(EXTRA_WIRELESS_CARPLAY_SIMPLE_MODE, true)
        val setupIntent = Intent()
            .setClassName(packageName, WIRELESS_CARPLAY_SETUP_ACTIVITY)
        // Wireless CarPlay is only offered when both activities are present in this build
        val developmentBuildAvailable =
            activityIntent.resolveActivity(packageManager) != null &&
                setupIntent.resolveActivity(packageManager) != null

        // When either activity fails to resolve, the wireless card still shows, but with
        // development text, its checklist rows hidden and a disabled, dimmed button whose click
        // listener is cleared; the auto-setup card is hidden and the method returns early.
        if (!developmentBuildAvailable) {
            panel.isVisible = true
            autoSetupPanel.isVisible = false
            findViewById<TextView>(R.id.tm_carplay_wireless_badge)
                .setText(R.string.tm_carplay_wireless_development_badge)
            findViewById<TextView>(R.id.tm_carplay_wireless_text)
                .setText(R.string.tm_carplay_wireless_development_text)
            listOf(
                R.id.tm_carplay_check_traffic_mart,
                R.id.tm_carplay_check_iphone_pairing,
                R.id.tm_carplay_check_background,
                R.id.tm_carplay_check_radios
            ).forEach { id -> findViewById<View>(id).isVisible = false }
            button.isVisible = true
            button.setText(R.string.tm_carplay_wireless_development_action)
            button.isEnabled = false
            button.alpha = 0.55f
            button.setOnClickListener(null)
            return
        }

        // Both activities resolved, so the auto-setup card and an enabled, fully opaque trial
        // button are shown.
        panel.isVisible = true
        autoSetupPanel.isVisible = true
        autoSetupButton.setOnClickListener {
            startActivity(setupIntent)
        }
        button.isVisible = true
        button.isEnabled = true
        button.alpha = 1f
        // The label is chosen once at creation, but the click handler checks sessionActive again
        // when tapped, so the label and the action can differ if the session state changes while
        // the guide is open.
        if (CarPlayMediaBus.sessionActive) {
            button.setText(R.string.tm_carplay_return_to_session)
        }
        button.setOnClickListener {
            if (CarPlayMediaBus.sessionActive) {
                // SINGLE_TOP with REORDER_TO_FRONT brings an existing projection activity forward
                // instead of stacking a new one, and finishing the guide removes it from the back
                // stack.
                val intent = Intent(this, CarPlayProjectionActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                startActivity(intent)
                finish()
            } else {
                // Opens the lab activity with the simple-mode extra set to true and leaves the
                // guide open underneath it.
                startActivity(activityIntent)
            }
        }
    }

    private fun configureCarPlayColumns() {
        val columns = findViewById<LinearLayout>(R.id.tm_carplay_steps)
        val wired = findViewById<View>(R.id.tm_carplay_wired_card)
        val wireless = findViewById<View>(R.id.tm_carplay_wireless_card)
        // Converts 8dp to pixels, for example 16px at density 2.0, which gives 16px beside each
        // card in the wide layout or a 32px top margin on the wireless card in the stacked one.
        val gap = (8 * resources.displayMetrics.density).toInt()
        // A width of at least 720dp puts the two cards side by side with equal weight; narrower
        // screens stack them vertically.
        val wideLayout = resources.configuration.screenWidthDp >= 720 && wireless.isVisible

        columns.orientation = if (wideLayout) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        if (wideLayout) {
            // Zero width with weight 1 splits the row evenly between the two cards.
            wired.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginEnd = gap
            }
            wireless.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                marginStart = gap
            }
        } else {
            wired.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            wireless.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                topMargin = gap * 2
            }
        }
    }

    private fun animateContent() {
        // isVisible reads only each view's own visibility, so a section whose parent is hidden
        // would still be counted.
        val sections = listOf(
            R.id.tm_guide_header,
            R.id.tm_guide_intro,
            R.id.tm_carplay_auto_setup_card,
            R.id.tm_carplay_steps,
            R.id.tm_android_methods
        ).map { id -> findViewById<View>(id) }.filter { it.isVisible }
        // Delays step by 55ms per visible section, so four sections start at 0, 55, 110 and 165ms,
        // and the last one settles at 485ms after its 320ms fade and slide up from 16 pixels.
        sections.forEachIndexed { index, view ->
            view.alpha = 0f
            view.translationY = 16f
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(index * 55L)
                .setDuration(320L)
                .start()
        }
    }

    companion object {
        /**
         * Public keys and values shared with the activity that launches this guide and reads its
         * result.
         */
        const val EXTRA_ENGINE = "tm_auto_engine"
        const val EXTRA_REQUESTED_ACTION = "tm_auto_requested_action"
        const val ENGINE_CARPLAY = "carplay"
        const val ENGINE_ANDROID_AUTO = "android_auto"
        const val ACTION_START_CARPLAY = "start_carplay"
        const val ACTION_START_ANDROID_USB = "start_android_usb"
        const val ACTION_START_ANDROID_WIRELESS = "start_android_wireless"
        private const val EXTRA_WIRELESS_CARPLAY_SIMPLE_MODE = "tm_wireless_carplay_simple_mode"
        /**
         * The wireless activities are named by string rather than by class reference, so whether
         * they exist is only known at runtime through resolveActivity.
         */
        private const val WIRELESS_CARPLAY_LAB_ACTIVITY =
            "com.evtavan.headunitrevived.carplay.debug.WirelessCarPlayLabActivity"
        private const val WIRELESS_CARPLAY_SETUP_ACTIVITY =
            "com.evtavan.headunitrevived.carplay.debug.WirelessCarPlaySetupActivity"
    }
}
