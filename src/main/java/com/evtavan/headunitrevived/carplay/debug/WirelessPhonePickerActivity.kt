/*
 * Lists the phones bonded over Bluetooth as horizontal cards and lets the user choose a preferred
 * phone for wireless CarPlay, or leave the choice automatic. Each render throws away every card
 * and rebuilds them from three sources: the adapter's bonded devices, the connected set from
 * WirelessCarPlayClassicPhone, and the stored preferred address in WirelessCarPlayAutoSettings.
 * onCreate seeds the connected profiles, renders once, then renders again after a short delay, and
 * onResume renders as well. Tapping a card writes the preference, re-renders, and may wake the
 * auto service. Fonts are applied after each render by walking the new view tree.
 */
package com.evtavan.headunitrevived.carplay.debug

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.carplay.CarPlayMediaBus
import com.evtavan.headunitrevived.carplay.wirelesslab.WirelessCarPlayAutoLaunchPolicy
import com.evtavan.headunitrevived.utils.TmFonts

import java.util.Locale

class WirelessPhonePickerActivity : BaseActivity() {
    /**
     * Chooses the card's icon and system label, and decides whether the card is drawn dimmed.
     */
    private enum class PhonePlatform { IOS, ANDROID, UNKNOWN }

    /**
     * Container that holds every card. It is lateinit, so onResume checks that it has been
     * assigned before rendering.
     */
    private lateinit var phoneList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wireless_phone_picker)
        phoneList = findViewById(R.id.tm_phone_picker_list)
        findViewById<View>(R.id.tm_phone_picker_back).setOnClickListener { finish() }
        applyTypography(findViewById(R.id.tm_phone_picker_root))
        WirelessCarPlayClassicPhone.seedConnectedProfiles(this)
        renderPhones()
        // Repeats the full rebuild 700 ms later, so connection state that changes soon after
        // seeding appears without any user action.
        phoneList.postDelayed({ renderPhones() }, PHONE_PROFILE_SETTLE_MS)
    }

    override fun onResume() {
        super.onResume()
        // On first launch onResume follows onCreate, so this adds one more render before the
        // delayed one.
        if (::phoneList.isInitialized) renderPhones()
    }

    /**
     * A missing adapter or a missing permission leaves only the empty state, without the smart
     * card.
     */
    private fun renderPhones() {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter ?: run {
            phoneList.removeAllViews()
            phoneList.addView(emptyState())
            return
        }
        if (!hasConnectPermission()) {
            phoneList.removeAllViews()
            phoneList.addView(emptyState())
            return
        }
        val connectedPhones = WirelessCarPlayClassicPhone.connectedPhones(this)
        // Uppercasing with Locale.US makes the later membership checks ignore case and the device
        // locale.
        val connectedAddresses = connectedPhones.mapTo(mutableSetOf()) { it.address.uppercase(Locale.US) }
        val settings = WirelessCarPlayAutoSettings(this)
        // With no stored preference this falls back to the first connected phone's address, or to
        // an empty string when nothing is connected; it drives sort order only.
        val selected = settings.preferredPhoneAddress.ifBlank {
            connectedPhones.firstOrNull()?.address.orEmpty()
        }
        // Sort order is: selected address first, then connected phones, then name A to Z. Example:
        // with no preference, connected "Zed" and paired "Amy" give Zed, then Amy. Any exception
        // while reading or sorting yields an empty list, which shows the empty state.
        val phones = runCatching {
            adapter.bondedDevices.orEmpty()
                .filter(WirelessCarPlayAutoService::isBondedPhone)
                .sortedWith(
                    compareByDescending<BluetoothDevice> { it.address.equals(selected, ignoreCase = true) }
                        .thenByDescending { it.address.uppercase(Locale.US) in connectedAddresses }
                        .thenBy { it.name.orEmpty().lowercase(Locale.getDefault()) }
                )
        }.getOrDefault(emptyList())

        phoneList.removeAllViews()
        // The smart (automatic) card always comes first and is selected whenever no preferred
        // address is stored.
        phoneList.addView(phoneCard(
            iconRes = R.drawable.ic_huge_connect,
            systemName = getString(R.string.tm_wireless_phone_smart_badge),
            name = getString(R.string.tm_wireless_phone_smart),
            details = listOfNotNull(
                getString(R.string.tm_wireless_phone_smart_status),
                getString(R.string.tm_wireless_phone_selected).takeIf { settings.preferredPhoneAddress.isBlank() }
            ).joinToString(" · "),
            selected = settings.preferredPhoneAddress.isBlank()
        ) {
            // A blank preference means automatic choice.
            settings.preferredPhoneAddress = ""
            renderPhones()
            Toast.makeText(this, R.string.tm_wireless_phone_smart_selected, Toast.LENGTH_SHORT).show()
            // Wakes only when at least one phone is connected.
            wakeIfReady(connectedPhones.isNotEmpty())
        })
        if (phones.isEmpty()) {
            phoneList.addView(emptyState())
        } else {
            phones.forEach { phone ->
                val platform = phone.platform()
                // Requires a stored preference, so a phone that sorts first only through the
                // connected fallback is not marked selected.
                val selectedPhone = settings.preferredPhoneAddress.isNotBlank() &&
                    phone.address.equals(selected, ignoreCase = true)
                val connectedPhone = phone.address.uppercase(Locale.US) in connectedAddresses
                val iconRes = when (platform) {
                    PhonePlatform.IOS -> R.drawable.tm_carplay_logo
                    PhonePlatform.ANDROID -> R.drawable.tm_android_auto_logo
                    PhonePlatform.UNKNOWN -> R.drawable.ic_huge_phone
                }
                val systemName = getString(when (platform) {
                    PhonePlatform.IOS -> R.string.tm_wireless_phone_ios
                    PhonePlatform.ANDROID -> R.string.tm_wireless_phone_android
                    PhonePlatform.UNKNOWN -> R.string.tm_wireless_phone_unknown
                })
                phoneList.addView(phoneCard(
                    iconRes = iconRes,
                    systemName = systemName,
                    name = phone.name?.trim()?.takeIf { it.isNotEmpty() } ?: getString(R.string.tm_wireless_phone_unknown),
                    details = listOfNotNull(
                        getString(if (connectedPhone) R.string.tm_wireless_phone_connected else R.string.tm_wireless_phone_paired),
                        getString(R.string.tm_wireless_phone_selected).takeIf { selectedPhone }
                    ).joinToString(" · "),
                    selected = selectedPhone,
                    enabled = platform != PhonePlatform.ANDROID
                ) {
                    // Android phones only show a notice and leave the preference unchanged.
                    if (platform == PhonePlatform.ANDROID) {
                        Toast.makeText(this, R.string.tm_wireless_phone_android_only, Toast.LENGTH_SHORT).show()
                        return@phoneCard
                    }
                    settings.preferredPhoneAddress = phone.address
                    renderPhones()
                    Toast.makeText(this, R.string.tm_wireless_phone_selected_next, Toast.LENGTH_SHORT).show()
                    // Passes this phone's own connected state, so choosing a paired but
                    // unconnected phone does not wake the service.
                    wakeIfReady(connectedPhone)
                })
            }
        }
        // New cards are built without custom fonts, so the tree is walked again after each
        // rebuild.
        applyTypography(phoneList)
    }

    /**
     * Builds one card: an icon on the left and three text lines on the right. Selected cards get a
     * dark fill and light text. A disabled card only gets 62% alpha and keeps its click listener.
     */
    private fun phoneCard(
        iconRes: Int,
        systemName: String,
        name: String,
        details: String,
        selected: Boolean,
        enabled: Boolean = true,
        onClick: () -> Unit
    ): View = LinearLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(cardWidth(), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = dp(12)
        }
        minimumHeight = dp(116)
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(20), dp(16), dp(20), dp(16))
        val primaryColor = if (selected) Color.WHITE else ContextCompat.getColor(this@WirelessPhonePickerActivity, R.color.tm_v4_text_primary)
        val secondaryColor = if (selected) 0xFFD8D8D8.toInt() else ContextCompat.getColor(this@WirelessPhonePickerActivity, R.color.tm_v4_text_secondary)
        background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(if (selected) Color.parseColor("#FF0C0C0C") else Color.WHITE)
            setStroke(dp(1), Color.parseColor(if (selected) "#FF0C0C0C" else "#FFE1E1E1"))
        }
        alpha = if (enabled) 1f else 0.62f
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        addView(ImageView(this@WirelessPhonePickerActivity).apply {
            layoutParams = LinearLayout.LayoutParams(dp(54), dp(54)).apply {
                marginEnd = dp(16)
            }
            background = ContextCompat.getDrawable(this@WirelessPhonePickerActivity, R.drawable.bg_tm_icon_surface)
            setPadding(dp(11), dp(11), dp(11), dp(11))
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = systemName
            // Only the generic connect and phone icons are tinted; the platform logos keep their
            // own colors.
            if (iconRes == R.drawable.ic_huge_connect || iconRes == R.drawable.ic_huge_phone) {
                setColorFilter(ContextCompat.getColor(this@WirelessPhonePickerActivity, R.color.tm_v4_text_primary))
            }
        })
        addView(LinearLayout(this@WirelessPhonePickerActivity).apply {
            // Zero width with weight 1 lets the text column take the width left after the icon.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@WirelessPhonePickerActivity).apply {
                text = systemName
                setTextColor(secondaryColor)
                textSize = 11f
                maxLines = 1
            })
            addView(TextView(this@WirelessPhonePickerActivity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(3) }
                text = name
                setTextColor(primaryColor)
                textSize = 17f
                maxLines = 2
            })
            addView(TextView(this@WirelessPhonePickerActivity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4) }
                text = details
                setTextColor(secondaryColor)
                textSize = 11f
                maxLines = 1
            })
        })
    }

    /**
     * Uses the same width, margin and corner radius as a card, so it lines up with the smart card.
     */
    private fun emptyState() = TextView(this).apply {
        layoutParams = LinearLayout.LayoutParams(cardWidth(), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = dp(12)
        }
        setPadding(dp(24), dp(22), dp(24), dp(22))
        background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(Color.WHITE)
            setStroke(dp(1), Color.parseColor("#FFE1E1E1"))
        }
        text = getString(R.string.tm_wireless_phone_empty)
        setTextColor(ContextCompat.getColor(this@WirelessPhonePickerActivity, R.color.tm_v4_text_secondary))
        textSize = 14f
        gravity = Gravity.CENTER
    }

    /**
     * Wakes the auto service only if the phone is connected, auto mode is enabled in settings, and
     * CarPlayMediaBus reports neither an active session nor an active connection.
     */
    private fun wakeIfReady(connected: Boolean) {
        if (
            connected &&
            WirelessCarPlayAutoSettings(this).enabled &&
            !CarPlayMediaBus.sessionActive &&
            !CarPlayMediaBus.connectionActive
        ) {
            WirelessCarPlayAutoService.wake(this, WirelessCarPlayAutoLaunchPolicy.Wake.USER_RETRY)
        }
    }

    /**
     * Guesses the platform from the device name: iPhone, iPad or iPod means IOS; a known Android
     * brand substring means ANDROID; every other name, including an empty one, falls back to IOS.
     * Example: "Galaxy S23" becomes "galaxy s23", which contains "galaxy", so the result is
     * ANDROID.
     */
    private fun BluetoothDevice.platform(): PhonePlatform {
        val value = name.orEmpty().lowercase(Locale.US)
        if (value.contains("iphone") || value.contains("ipad") || value.contains("ipod")) {
            return PhonePlatform.IOS
        }
        val androidMarkers = listOf(
            "galaxy", "samsung", "pixel", "redmi", "xiaomi", "poco", "huawei",
            "honor", "oppo", "oneplus", "realme", "vivo", "motorola", "nothing phone"
        )
        return if (androidMarkers.any(value::contains)) PhonePlatform.ANDROID else PhonePlatform.IOS
    }

    /**
     * Before Android 12 (API S) there is no runtime BLUETOOTH_CONNECT permission, so older
     * versions always pass.
     */
    private fun hasConnectPermission() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Screen width minus 72dp, clamped to between 280dp and 360dp. Example at density 2 on a 1080
     * px screen: available = 1080 − 144 = 936, raising it to at least 560 leaves 936, and the 720
     * cap gives 720 px.
     */
    private fun cardWidth(): Int {
        val available = resources.displayMetrics.widthPixels - dp(72)
        return minOf(dp(360), available.coerceAtLeast(dp(280)))
    }

    /**
     * Recurses through all descendants. Text of 17sp or more, such as the phone name, gets the
     * medium face; the 11sp labels and the 14sp empty text get the regular face.
     */
    private fun applyTypography(root: View) {
        val fonts = TmFonts.family(this)
        if (root is TextView) {
            val sp = root.textSize / resources.displayMetrics.scaledDensity
            root.typeface = if (sp >= 17f) fonts.medium else fonts.regular
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) applyTypography(root.getChildAt(i))
        }
    }

    /**
     * Truncates toward zero; dp(11) at density 1.5 gives 16.5, which becomes 16 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Delay before the second render in onCreate.
        private const val PHONE_PROFILE_SETTLE_MS = 700L
    }
}
