package com.evtavan.headunitrevived.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.connection.CommManager
import com.evtavan.headunitrevived.security.AuthorizationFailureKind
import com.evtavan.headunitrevived.security.AuthorizationTransport
import com.evtavan.headunitrevived.security.DeviceBinding
import com.evtavan.headunitrevived.testing.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val settings get() = App.provide(Host.app).settings

    @Before
    fun installed() = Host.install()

    private fun home(intent: Intent = Intent()): MainActivity = homeController(intent).get()

    private fun homeController(intent: Intent): ActivityController<MainActivity> {
        settings.onboardingVersion = 2
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Nothing was started; the activation dialog shows this unit's licence number instead. */
    private fun assertOnlyTheActivationDialogOpened(main: MainActivity) {
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(main).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(DeviceBinding.displayCode(Host.app), dialog.findViewById<TextView>(R.id.tm_activation_license_value)!!.text.toString())
    }

    @Test
    fun firstRunGoesThroughWelcomeToHome() {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(launcher.isFinishing)
        val welcomeIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(TmWelcomeActivity::class.java.name, welcomeIntent.component!!.className)

        Host.validatedWifi()
        val welcome = Robolectric.buildActivity(TmWelcomeActivity::class.java, welcomeIntent).setup().get()
        val subtitle = welcome.findViewById<TextView>(R.id.tm_subtitle)
        welcome.findViewById<View>(R.id.tm_lang_ku).performClick()
        assertEquals("زمانەکەت هەڵبژێرە", subtitle.text.toString())
        welcome.findViewById<View>(R.id.tm_lang_ar).performClick()
        assertEquals("اختر لغتك", subtitle.text.toString())
        welcome.findViewById<View>(R.id.tm_lang_en).performClick()
        assertEquals("Choose your language", subtitle.text.toString())
        welcome.findViewById<View>(R.id.tm_continue).performClick()
        val request = shadowOf(welcome).lastRequestedPermission
        welcome.onRequestPermissionsResult(request.requestCode, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("en", settings.appLanguage)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        assertFalse(main.isFinishing)
        assertEquals(DeviceBinding.displayCode(Host.app), main.findViewById<TextView>(R.id.tm_license_number_value).text)
        assertEquals(main.getString(R.string.tm_license_not_activated), main.findViewById<TextView>(R.id.tm_license_status_value).text)
    }

    @Test
    fun carPlayChosenInTheGuideStartsNothingWithoutALicence() {
        val main = home()
        main.findViewById<View>(R.id.tm_carplay_home_label).performClick()
        val guide = shadowOf(main).nextStartedActivity
        assertEquals(EngineGuideActivity::class.java.name, guide.component!!.className)
        shadowOf(main).receiveResult(
            guide, Activity.RESULT_OK,
            Intent().putExtra(EngineGuideActivity.EXTRA_REQUESTED_ACTION, EngineGuideActivity.ACTION_START_CARPLAY)
        )
        assertOnlyTheActivationDialogOpened(main)
    }

    @Test
    fun aPhonePluggedInWithoutALicenceOpensTheActivationDialog() {
        val phone = Shadow.newInstanceOf(UsbDevice::class.java)
        val controller = homeController(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, phone))
        assertOnlyTheActivationDialogOpened(controller.get())
        // Recreated, as on a rotation, the screen keeps its intent but does not handle the attach again.
        ShadowDialog.getLatestDialog().dismiss()
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun helpToGetOnlineIsOfferedOnceWhenTheLicenceServerCantBeReached() {
        val main = home()
        AuthorizationTransport.reportFailure(null, AuthorizationTransport.CONNECTION_REQUIRED, AuthorizationFailureKind.NETWORK)
        // The home screen's own sync runs on a worker and may report the same failure meanwhile.
        repeat(40) {
            if (main.authorizationHelpShown) return@repeat
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue(main.authorizationHelpShown)
        assertTrue(main.authorizationHelpDialog!!.isShowing)
    }

    @Test
    fun autoConnectOverlayFollowsTheConnection() {
        val main = home()
        val overlay = main.findViewById<View>(R.id.auto_connect_loading_overlay)
        val commManager = App.provide(Host.app).commManager
        MainActivity.autoConnectInProgress = true
        commManager.updateState(CommManager.ConnectionState.Connecting)
        ShadowLooper.idleMainLooper()
        assertTrue(overlay.visibility == View.VISIBLE)
        commManager.updateState(CommManager.ConnectionState.Error("phone left"))
        ShadowLooper.idleMainLooper()
        assertFalse(overlay.visibility == View.VISIBLE)
        assertFalse(MainActivity.autoConnectInProgress)
    }
}
