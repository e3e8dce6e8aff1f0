package com.evtavan.headunitrevived.carplay.adapter

import android.view.View
import android.widget.TextView
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.testing.Host
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CarlinkitDongleStandIn

@RunWith(RobolectricTestRunner::class)
class CarlinkitTest {
    private val token = "Bridge0123456789Token"
    private val frame = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x65, 1)

    private class Bus : CarlinkitMediaBus.Listener {
        val events = LinkedBlockingQueue<String>()
        val video = LinkedBlockingQueue<ByteArray>()
        override fun onPhoneConnected(phoneType: Int, wireless: Boolean) { events += "phone $phoneType" }
        override fun onVideoFrame(data: ByteArray, offset: Int, length: Int, width: Int, height: Int) {
            video += data.copyOfRange(offset, offset + length)
            events += "video ${width}x$height"
        }
        override fun onSessionEnded() { events += "ended" }
    }

    @Test
    fun theBridgeScreenRefusesBadFieldsAndTheLicenceStopsTheSession() {
        Host.install()
        val screen = Robolectric.buildActivity(NetworkBridgeActivity::class.java).setup().get()
        // What the app start asked for is left behind.
        generateSequence { shadowOf(Host.app).nextStartedService }.count()
        fun field(id: Int, text: String) = screen.findViewById<TextView>(id).setText(text)
        field(R.id.bridgeHost, " ")
        field(R.id.bridgePort, "70000")
        field(R.id.bridgeToken, "short")
        screen.findViewById<View>(R.id.bridgeConnect).performClick()
        listOf(R.id.bridgeHostLayout, R.id.bridgePortLayout, R.id.bridgeTokenLayout).forEach {
            assertTrue(screen.findViewById<TextInputLayout>(it).error != null)
        }
        assertNull(shadowOf(Host.app).nextStartedService)

        CarlinkitDongleStandIn(token, frame).use { dongle ->
            field(R.id.bridgeHost, "127.0.0.1")
            field(R.id.bridgePort, dongle.port.toString())
            field(R.id.bridgeToken, token)
            screen.findViewById<View>(R.id.bridgeConnect).performClick()
            val start = shadowOf(Host.app).nextStartedService
            assertEquals(CarlinkitService.ACTION_CONNECT_NETWORK, start.action)
            Robolectric.buildService(CarlinkitService::class.java, start).create().startCommand(0, 1)
            Thread.sleep(300)
            assertNull(dongle.received.poll())
            assertFalse(CarlinkitMediaBus.isAdapterSessionActive)
        }
    }

    @Test
    fun anAdapterSessionBringsThePhoneAndItsVideoAndEndsOnStop() {
        val bus = Bus()
        CarlinkitMediaBus.listener = bus
        CarlinkitDongleStandIn(token, frame).use { dongle ->
            assertFalse(CarlinkitTcpLink("127.0.0.1", dongle.port, "Wrong0123456789Token").open())

            val plugged = LinkedBlockingQueue<Unit>()
            val session = CarlinkitService.Session(CarlinkitTcpLink("127.0.0.1", dongle.port, token), 1280, 720) { plugged += Unit }
            session.start()
            assertEquals("phone ${CarlinkitProtocol.PHONE_CARPLAY}", bus.events.poll(3, TimeUnit.SECONDS))
            assertEquals("video 1280x720", bus.events.poll(3, TimeUnit.SECONDS))
            assertArrayEquals(frame, bus.video.poll())
            assertTrue(CarlinkitMediaBus.isPhoneConnected && CarlinkitMediaBus.isAdapterSessionActive)
            assertEquals(Unit, plugged.poll(1, TimeUnit.SECONDS))
            assertEquals(listOf(CarlinkitProtocol.TYPE_OPEN, CarlinkitProtocol.TYPE_BOX_SETTINGS), listOf(dongle.received.poll(1, TimeUnit.SECONDS), dongle.received.poll(1, TimeUnit.SECONDS)))

            CarlinkitMediaBus.requestKeyFrame()
            CarlinkitMediaBus.touch(CarlinkitMediaBus.Touch(0.5f, 0.5f, 14))
            val sent = generateSequence { dongle.received.poll(1, TimeUnit.SECONDS) }.take(8).toList()
            assertTrue(sent.contains(CarlinkitProtocol.TYPE_COMMAND) && sent.contains(CarlinkitProtocol.TYPE_MULTI_TOUCH))

            session.stop()
            assertEquals("ended", bus.events.poll(3, TimeUnit.SECONDS))
            repeat(50) { if (CarlinkitMediaBus.isAdapterSessionActive) Thread.sleep(20) }
            assertFalse(CarlinkitMediaBus.isAdapterSessionActive)
        }
        CarlinkitMediaBus.listener = null
    }
}
