package com.evtavan.headunitrevived.carplay

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.carplay.adapter.CarPlayH264Renderer
import com.evtavan.headunitrevived.carplay.adapter.CarPlayH264RendererFactory
import com.evtavan.headunitrevived.carplay.mfi.MfiSigner
import com.evtavan.headunitrevived.carplay.usb.AppleUsbTransport
import com.evtavan.headunitrevived.carplay.usb.CarPlayUsbReenumerationRequired
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.testing.Host
import com.evtavan.headunitrevived.testing.containsText
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.MfiSignerStandIn
import stubs.ShadowAppleUsbConnection
import stubs.WiredIPhoneStandIn

@RunWith(RobolectricTestRunner::class)
class ProjectionScreenTest {
    private class Recorder : CarPlayH264Renderer {
        val decoded = LinkedBlockingQueue<Triple<ByteArray, Int, Int>>()
        override var onFirstFrame: (() -> Unit)? = null
        override var onKeyframeNeeded: (() -> Unit)? = null
        override fun setSurface(newSurface: Surface?) = Unit
        override fun decode(data: ByteArray, offset: Int, length: Int, width: Int, height: Int, presentationTimeUs: Long, receivedTimeUs: Long) {
            decoded += Triple(data.copyOfRange(offset, offset + length), width, height)
        }
        override fun stop(reason: String) = Unit
    }

    private fun open(): CarPlayProjectionActivity {
        Host.install()
        return Robolectric.buildActivity(CarPlayProjectionActivity::class.java).setup().get()
    }

    @Test
    fun withoutALicenceTheScreenSaysSoAndStartsNoSession() {
        val screen = open()
        ShadowLooper.idleMainLooper()
        assertTrue(screen.window.decorView.rootView.containsText(screen.getString(R.string.tm_license_not_activated)))
        Thread.sleep(200)
        assertFalse(ProjectionRadioCoordinator.isCarPlayActive())
    }

    @Test
    fun videoAndAudioFromTheBusArePlayed() {
        val recorder = Recorder()
        val lease = CarPlayH264RendererFactory.registerWirelessTrial({ true }) { recorder }
        val written = LinkedBlockingQueue<ByteArray>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written += data.copyOf() }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            open()
            val avcC = byteArrayOf(1, 0x42, 0, 0x1e, 0xff.toByte(), 0xe1.toByte(), 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, 0xce.toByte())
            CarPlayMediaBus.publishVideoConfig(CarPlayMediaBus.VideoConfig(CarPlayMediaBus.VideoCodec.H264, avcC, 1280, 720, true, 25))
            assertEquals(Triple(listOf<Byte>(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0xce.toByte()), 1280, 720),
                recorder.decoded.poll(2, TimeUnit.SECONDS)!!.let { Triple(it.first.toList(), it.second, it.third) })
            CarPlayMediaBus.publishVideoFrame(CarPlayMediaBus.VideoFrame(byteArrayOf(0, 0, 0, 2, 0x65, 7), 1, 1, 1, true))
            assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x65, 7), recorder.decoded.poll(2, TimeUnit.SECONDS)!!.first)

            val stream = CarPlayMediaBus.publishAudioStreamStarting(102, false, "media")
            CarPlayMediaBus.publishAudioFrame(stream, CarPlayAudioFormat.PCM_48000_STEREO, byteArrayOf(0x12, 0x34, 0x56, 0x78))
            assertArrayEquals(byteArrayOf(0x34, 0x12, 0x78, 0x56), written.poll(2, TimeUnit.SECONDS))
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
            lease.close()
        }
    }

    @Test
    fun aTouchReachesThePhoneInStreamPixels() {
        val screen = open()
        CarPlayMediaBus.publishVideoConfig(CarPlayMediaBus.VideoConfig(CarPlayMediaBus.VideoCodec.H264, ByteArray(0), 1280, 720, true, 25))
        val sent = LinkedBlockingQueue<Pair<List<CarPlayInputController.Contact>, CarPlayInputController.Action>>()
        CarPlayInputController.sender = { contacts, action -> sent += contacts to action }
        try {
            val surface = (screen.window.decorView as android.view.ViewGroup).let { findSurface(it)!! }
            val now = SystemClock.uptimeMillis()
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.width / 2f, surface.height / 4f, 0))
            val expected = CarPlayDisplayGeometry.mapLocalTouch(surface.width / 2f, surface.height / 4f, surface.width, surface.height, 1280, 720)!!
            val (contacts, action) = sent.poll(1, TimeUnit.SECONDS)!!
            assertEquals(CarPlayInputController.Action.DOWN, action)
            assertEquals(listOf(CarPlayInputController.Contact(expected.x, expected.y, down = true)), contacts)
        } finally {
            CarPlayInputController.sender = null
        }
    }

    @Test
    @Config(shadows = [ShadowAppleUsbConnection::class])
    fun aWiredIPhoneIsPairedIdentifiedAndAuthenticatedOverUsbmux() {
        Host.install()
        val iPhone = WiredIPhoneStandIn()
        val (states, stopped) = wiredSession(iPhone, MfiSignerStandIn())
        assertEquals(listOf("paired", "session tls", "identified Traffic Auto", "authenticated", "power 500mA"), iPhone.seen.toList())
        assertEquals(listOf(CarPlayState.StartingIap2, CarPlayState.Authenticating, CarPlayState.Authenticating, CarPlayState.StartingProjection), states)
        // The direct USB network needs the VPN consent that nobody gave here, so the session stops before projection.
        assertEquals("Approve the TM Auto wired-network request, then reconnect the iPhone", stopped?.message)
        assertTrue(File(Host.app.filesDir, "carplay-pairing/${iPhone.udid}.plist").isFile)
    }

    @Test
    @Config(shadows = [ShadowAppleUsbConnection::class])
    fun aPhoneThatForgotThePairingIsPairedAgainAndAForeignMfiSignatureIsRefused() {
        Host.install()
        wiredSession(WiredIPhoneStandIn(), MfiSignerStandIn())
        val forgetful = WiredIPhoneStandIn()
        val other = MfiSignerStandIn()
        val (_, stopped) = wiredSession(forgetful, object : MfiSigner by MfiSignerStandIn() {
            override fun sign(digest: ByteArray) = other.sign(digest)
        })
        assertEquals(listOf("unknown host", "paired", "session tls", "identified Traffic Auto"), forgetful.seen.toList())
        assertEquals("iPhone rejected MFi authentication", stopped?.message)
    }

    private fun wiredSession(iPhone: WiredIPhoneStandIn, mfi: MfiSigner): Pair<List<CarPlayState>, Throwable?> {
        val bulk = arrayOf(UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0), UsbEndpoint(0x85, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0))
        val carPlay = UsbConfiguration(AppleUsbTransport.CARPLAY_CONFIGURATION_ID, "CarPlay", 0, 250)
            .apply { setInterfaces(arrayOf(UsbInterface(1, 0, "usbmux", 0xff, 0xfe, 2).apply { setEndpoints(bulk) })) }
        val (usbManager, phone) = plugIn(iPod(), carPlay)
        ShadowAppleUsbConnection.cable = iPhone
        val states = mutableListOf<CarPlayState>()
        val session = WiredCarPlaySession(Host.app, AppleUsbTransport(usbManager).open(phone), mfi) { states += it }
        try {
            return states to runCatching { session.run() }.exceptionOrNull()
        } finally {
            session.close()
            iPhone.close()
            ShadowAppleUsbConnection.cable = null
        }
    }

    @Test
    fun anIPhoneWithoutItsCarPlayConfigurationIsAskedToReEnumerate() {
        Host.install()
        val (usbManager, phone) = plugIn(iPod())
        try {
            AppleUsbTransport(usbManager).open(phone)
            fail("opened a phone without its CarPlay configuration")
        } catch (switching: CarPlayUsbReenumerationRequired) {
            assertEquals(listOf(1), switching.configurationIds)
        }
    }

    private fun iPod() = UsbConfiguration(1, "iPod USB Interface", 0, 250).apply { setInterfaces(emptyArray()) }

    private fun plugIn(vararg configurations: UsbConfiguration): Pair<UsbManager, UsbDevice> {
        val phone: UsbDevice = ReflectionHelpers.callConstructor(
            UsbDevice.Builder::class.java,
            ClassParameter.from(String::class.java, "/dev/bus/usb/001/002"), ClassParameter.from(Int::class.java, AppleUsbTransport.APPLE_VENDOR_ID),
            ClassParameter.from(Int::class.java, 0x12a8), ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, "Apple Inc."), ClassParameter.from(String::class.java, "iPhone"),
            ClassParameter.from(String::class.java, "1.0"), ClassParameter.from(Array<UsbConfiguration>::class.java, configurations),
            ClassParameter.from(String::class.java, "serial"), ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false)
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "serial"
        })
        val usbManager = Host.app.getSystemService(UsbManager::class.java)
        shadowOf(usbManager).addOrUpdateUsbDevice(phone, true)
        return usbManager to phone
    }

    private fun findSurface(view: View): View? = when (view) {
        is android.view.SurfaceView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSurface(view.getChildAt(it)) }
        else -> null
    }
}
