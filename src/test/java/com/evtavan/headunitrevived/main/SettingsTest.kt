package com.evtavan.headunitrevived.main

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.aap.AapService
import com.evtavan.headunitrevived.testing.Host
import com.evtavan.headunitrevived.update.SecureUpdateClient
import com.evtavan.headunitrevived.update.UpdateCheckResult
import com.evtavan.headunitrevived.update.UpdateError
import com.evtavan.headunitrevived.update.UpdateException
import com.evtavan.headunitrevived.utils.Settings
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.UpdateServerStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val settings get() = App.provide(Host.app).settings

    @Before
    fun installed() = Host.install()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun choose(index: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun rowsAndSwitchesSaveAndTakeEffect() {
        val screen = open()
        screen.findViewById<View>(R.id.tm_wireless_projection_row).performClick()
        choose(1)
        assertEquals(Settings.WirelessProjectionMode.ANDROID_AUTO, settings.wirelessProjectionMode)
        val reconcile = generateSequence { shadowOf(Host.app).nextStartedService }.map { it.action }.toList()
        assertTrue(reconcile.contains(AapService.ACTION_RECONCILE))
        assertTrue(screen.findViewById<View>(R.id.tm_wireless_mode_row).visibility == View.VISIBLE)

        screen.findViewById<View>(R.id.tm_fullscreen_switch).performClick()
        assertEquals(Settings.FullscreenMode.IMMERSIVE, settings.fullscreenMode)
        assertEquals(screen.getString(R.string.tm_license_not_activated), screen.findViewById<TextView>(R.id.tm_license_status_value).text)

        screen.findViewById<View>(R.id.tm_language_row).performClick()
        choose(2)
        assertEquals("en", settings.appLanguage)
    }

    private fun manifest(origin: String, versionCode: Long, apk: ByteArray, sha256: String) = JSONObject()
        .put("schema_version", 1).put("channel", "qinplus").put("package_name", Host.app.packageName)
        .put("version_code", versionCode).put("version_name", "4.0.$versionCode").put("min_android_sdk", 24)
        .put("min_supported_version_code", 1).put("mandatory", false).put("title", "TM Auto $versionCode")
        .put("summary", "").put("features", JSONArray().put("Faster start")).put("fixes", JSONArray())
        .put("download_url", "$origin/downloads/apk/qinplus/$versionCode/app.apk").put("sha256", sha256)
        .put("size_bytes", apk.size).put("signer_sha256", "0".repeat(64)).put("published_at", "2026-12-01")

    private fun serve(versionCode: Long, apk: ByteArray, sha256: String): UpdateServerStandIn {
        val root = folder.newFolder()
        val server = UpdateServerStandIn(root, port = 0)
        val origin = "https://updates.example:${server.port}"
        File(root, "updates/qinplus").apply { mkdirs() }.resolve("manifest.json").writeText(manifest(origin, versionCode, apk, sha256).toString())
        File(root, "downloads/apk/qinplus/$versionCode").apply { mkdirs() }.resolve("app.apk").writeBytes(apk)
        settings.updateOrigin = origin
        server.trustInThisProcess()
        Host.validatedWifi()
        return server
    }

    @Test
    fun checkForUpdatesSaysUpToDateForTheInstalledVersion() {
        serve(184, ByteArray(10), "0".repeat(64)).use {
            val screen = open()
            screen.findViewById<View>(R.id.tm_check_update_button).performClick()
            val status = screen.findViewById<TextView>(R.id.tm_update_status_value)
            repeat(100) {
                if (status.text == screen.getString(R.string.tm_update_up_to_date)) return
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
            }
            fail("status stayed '${status.text}'")
        }
    }

    @Test
    fun aNewerBuildIsOfferedAndItsDownloadMustMatchTheDigest() {
        val apk = ByteArray(4096) { it.toByte() }
        serve(185, apk, "ab".repeat(32)).use {
            val client = SecureUpdateClient(Host.app)
            val offer = runBlocking { client.check() } as UpdateCheckResult.Available
            assertEquals(185L, offer.manifest.versionCode)
            val progress = mutableListOf<Long>()
            val error = runCatching { runBlocking { client.downloadAndVerify(offer.manifest) { done, _ -> progress += done } } }
                .exceptionOrNull() as UpdateException
            assertEquals(UpdateError.DOWNLOAD_DIGEST, error.error)
            assertEquals(4096L, progress.last())
        }
        serve(185, apk, MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }).use {
            val client = SecureUpdateClient(Host.app)
            val offer = runBlocking { client.check() } as UpdateCheckResult.Available
            // The digest matches; the file is no APK signed like the app, so the verifier refuses it.
            val error = runCatching { runBlocking { client.downloadAndVerify(offer.manifest) { _, _ -> } } }.exceptionOrNull() as UpdateException
            assertEquals(UpdateError.INVALID_PACKAGE, error.error)
        }
    }

    @Test
    fun backupsRestoreTheSettingsAndResetClearsThem() {
        settings.appLanguage = "ckb"
        settings.resolutionId = 3
        settings.androidAutoPhoneAddresses = setOf("AA:BB:CC:DD:EE:FF")
        val file = shareNewSettingsBackupFile(Host.app)
        assertTrue(resetSettingsToDefaults(Host.app))
        assertEquals(0, settings.resolutionId)
        assertTrue(importSettingsFromFile(Host.app, file))
        assertEquals("ckb", settings.appLanguage)
        assertEquals(3, settings.resolutionId)
        assertEquals(setOf("AA:BB:CC:DD:EE:FF"), settings.androidAutoPhoneAddresses)
        file.writeText("{not json")
        assertEquals(false, importSettingsFromFile(Host.app, file))
        assertEquals(3, settings.resolutionId)
    }
}
