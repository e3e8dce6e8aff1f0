package com.evtavan.headunitrevived.utils

import android.graphics.Bitmap
import android.util.DisplayMetrics
import com.evtavan.headunitrevived.App
import com.evtavan.headunitrevived.app.BaseActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun liveLogKeepsOnlyConnectionLinesAndTellsListeners() {
        var calls = 0
        val listener = AppLog.LiveListener { calls++ }
        AppLog.addLiveListener(listener)
        AppLog.i("CarPlay RTSP SETUP test-marker-1")
        AppLog.i("Settings saved test-marker-2")
        AppLog.i("App.onCreate CarPlay test-marker-3")
        AppLog.removeLiveListener(listener)
        AppLog.w("iAP2 after removal test-marker-4")
        val live = AppLog.liveSnapshot()
        assertTrue(live.contains("test-marker-1"))
        assertFalse(live.contains("test-marker-2"))
        assertFalse(live.contains("test-marker-3"))
        assertTrue(live.contains("test-marker-4"))
        assertEquals(1, calls)
        repeat(600) { AppLog.d("CarPlay flood $it") }
        assertEquals(500, AppLog.liveSnapshot().lines().size)
        assertFalse(AppLog.liveSnapshot().contains("test-marker-4"))
    }

    @Test
    fun activitiesShowTheStoredLanguage() {
        App.provide(app).settings.appLanguage = "en"
        assertEquals("en", Robolectric.buildActivity(BaseActivity::class.java).create().get().resources.configuration.locales[0].language)
        // "ku" is the old code of Central Kurdish.
        App.provide(app).settings.appLanguage = "ku"
        assertEquals("ckb", Robolectric.buildActivity(BaseActivity::class.java).create().get().resources.configuration.locales[0].language)
        assertSame(App.provide(app).settings, App.provide(app.applicationContext).settings)
    }

    @Test
    fun negotiatedSizeFollowsResolutionAndOrientation() {
        val settings = Settings(app)
        val landscape = DisplayMetrics().apply { widthPixels = 1024; heightPixels = 600 }
        settings.resolutionId = 2
        HeadUnitScreenConfig.init(app, landscape, settings)
        assertEquals(1280 to 720, HeadUnitScreenConfig.getNegotiatedWidth() to HeadUnitScreenConfig.getNegotiatedHeight())
        HeadUnitScreenConfig.init(app, DisplayMetrics().apply { widthPixels = 600; heightPixels = 1024 }, settings)
        assertEquals(720 to 1280, HeadUnitScreenConfig.getNegotiatedWidth() to HeadUnitScreenConfig.getNegotiatedHeight())
        settings.resolutionId = 0
        HeadUnitScreenConfig.init(app, landscape, settings)
        assertEquals(0, HeadUnitScreenConfig.getNegotiatedWidth())
    }

    @Test
    fun qrCodeReadsBackAsItsText() {
        val bitmap: Bitmap = QrCodeGenerator.generateQrCode("https://claim.example/abc", 256)!!
        val pixels = IntArray(256 * 256).also { bitmap.getPixels(it, 0, 256, 0, 0, 256, 256) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(256, 256, pixels))))
        assertEquals("https://claim.example/abc", decoded.text)
    }
}
