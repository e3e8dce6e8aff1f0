package com.evtavan.headunitrevived.carplay

import com.evtavan.headunitrevived.carplay.airplay.CarPlayMediaClock
import com.evtavan.headunitrevived.carplay.airplay.CarPlayRtpAudioPacer
import com.evtavan.headunitrevived.carplay.airplay.CarPlayScreenHeader
import com.evtavan.headunitrevived.carplay.airplay.CarPlayTouchHid
import com.evtavan.headunitrevived.carplay.airplay.CarPlayVideoTimeline
import com.evtavan.headunitrevived.carplay.airplay.CarPlayVideoTransport
import com.evtavan.headunitrevived.carplay.audio.CarPlayAudioStreamInfo
import com.evtavan.headunitrevived.carplay.audio.CarPlayCommunicationModeController
import com.evtavan.headunitrevived.testing.Host
import com.evtavan.headunitrevived.testing.ShadowRawFdParcelFileDescriptor
import android.media.AudioManager
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IPhoneStandIn
import stubs.MfiSignerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRawFdParcelFileDescriptor::class])
class ProjectionServerTest {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val mfi = MfiSignerStandIn()
    private var server: CarPlayProjectionServer? = null
    private var serving: Thread? = null
    private val projecting = LinkedBlockingQueue<String>()
    private val bus = object : CarPlayMediaBus.Listener {
        val configs = LinkedBlockingQueue<CarPlayMediaBus.VideoConfig>()
        val frames = LinkedBlockingQueue<CarPlayMediaBus.VideoFrame>()
        val audio = LinkedBlockingQueue<ByteArray>()
        override fun onVideoConfig(config: CarPlayMediaBus.VideoConfig) { configs += config }
        override fun onVideoFrame(frame: CarPlayMediaBus.VideoFrame) { frames += frame }
        override fun onAudioFrame(stream: CarPlayAudioStreamInfo, format: Long, data: ByteArray) { audio += data }
    }

    private fun start(): CarPlayProjectionServer {
        Host.install()
        CarPlayMediaBus.listener = bus
        val created = CarPlayProjectionServer(
            Host.app, mfi, "02:11:22:33:44:55", loopback,
            videoTransport = CarPlayVideoTransport.USB_NCM,
            onProjecting = { projecting += it ?: "" }
        )
        created.start()
        serving = thread(isDaemon = true) { runCatching { created.runSession { true } } }
        server = created
        return created
    }

    @After
    fun stop() {
        server?.close()
        serving?.join(3_000)
        CarPlayMediaBus.detachListener(bus)
    }

    @Test
    fun pairingNeedsTheRightPin() {
        val server = start()
        IPhoneStandIn(loopback, server.port).use { phone -> assertFalse(phone.pairSetup(pin = "1234")) }
        IPhoneStandIn(loopback, server.port).use { phone ->
            assertTrue(phone.pairSetup())
            assertTrue(phone.pairVerify())
            assertTrue(phone.authSetup(mfi))
        }
    }

    @Test
    fun aSessionProjectsVideoAndAudioTakesTouchesAndEndsAtTeardown() {
        val server = start()
        IPhoneStandIn(loopback, server.port).use { phone ->
            assertTrue(phone.pairSetup() && phone.pairVerify() && phone.authSetup(mfi))
            phone.setupSession()
            val screen = phone.setupStream(mapOf("type" to 110L, "streamConnectionID" to 4242L))
            val audio = phone.setupStream(mapOf("type" to 102L, "streamConnectionID" to 77L, "audioFormat" to CarPlayAudioFormat.PCM_48000_STEREO, "framesPerPacket" to 2L))
            assertEquals(200, phone.record("Test iPhone").status)
            assertEquals("Test iPhone", projecting.poll(2, TimeUnit.SECONDS))
            assertTrue(CarPlayMediaBus.sessionActive)

            val avcC = byteArrayOf(1, 0x42, 0, 0x1e, 0xff.toByte(), 0xe1.toByte(), 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 4, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
            val frame = byteArrayOf(0, 0, 0, 5, 0x65, 1, 2, 3, 4)
            phone.sendScreen((screen["dataPort"] as Number).toInt(), 4242, avcC, frame, 1280, 720)
            val config = bus.configs.poll(3, TimeUnit.SECONDS)!!
            assertEquals(CarPlayMediaBus.VideoCodec.H264, config.codec)
            assertArrayEquals(avcC, config.data)
            assertEquals(1280 to 720, config.width to config.height)
            assertArrayEquals(frame, bus.frames.poll(3, TimeUnit.SECONDS)!!.data)

            val pcm = byteArrayOf(0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x80.toByte())
            repeat(4) { phone.sendAudio((audio["dataPort"] as Number).toInt(), 77, pcm, it, it * 2L) }
            assertArrayEquals(pcm, bus.audio.poll(3, TimeUnit.SECONDS))

            // A touch on the screen, mapped to stream pixels, reaches the phone as a HID report.
            val point = CarPlayDisplayGeometry.mapLocalTouch(400f, 300f, 800, 600, 1280, 720)!!
            repeat(50) { if (CarPlayInputController.sender == null) Thread.sleep(20) }
            CarPlayInputController.send(listOf(CarPlayInputController.Contact(point.x, point.y, down = true)), CarPlayInputController.Action.DOWN)
            val command = phone.eventCommands.poll(3, TimeUnit.SECONDS)!!
            assertEquals("hidSendReport", command["type"])
            val report = ByteBuffer.wrap((command["params"] as Map<*, *>)["hidReport"] as ByteArray).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals(1, report.get(0).toInt())
            assertEquals(point.x to point.y, report.getShort(1).toInt() to report.getShort(3).toInt())

            assertEquals(200, phone.teardown().status)
            repeat(50) { if (CarPlayInputController.sender != null) Thread.sleep(20) }
            assertEquals(null, CarPlayInputController.sender)
        }
    }

    @Test
    fun timelinePacerAndHeaderRules() {
        val clock = CarPlayMediaClock()
        val timeline = CarPlayVideoTimeline(clock, 25, CarPlayVideoTransport.WIFI)
        assertEquals(50, timeline.effectivePlayoutLatencyMs)
        val first = timeline.map(1L shl 32, 1_000_000_000L)
        assertFalse(first.usedSynchronizedClock)
        assertEquals(1_050_000L, first.presentationTimeUs)
        assertFalse(timeline.map((1L shl 32) + (1L shl 31), 1_500_000_000L).discontinuity)
        assertTrue(timeline.map(5L shl 32, 1_600_000_000L).discontinuity)
        // Synchronised with a phone whose clock runs 5 s ahead, its timestamps land on this unit's clock.
        val phoneAhead = 5_000_000_000L
        for (sent in listOf(2_000_000_000L, 3_000_000_000L, 4_000_000_000L)) {
            val phoneTime = sent + phoneAhead + 1_000_000L
            val reply = CarPlayMediaClock.responseForRequest(clock.createRequest(sent), phoneTime, phoneTime)!!
            clock.feedResponse(reply, sent + 2_000_000L)
        }
        val synced = timeline.map(CarPlayMediaClock.nanosToNtp(7_000_000_000L + phoneAhead + CarPlayMediaClock.NTP_EPOCH_OFFSET_NANOS), 7_000_000_000L)
        assertTrue(synced.usedSynchronizedClock)
        assertEquals(7_050_000.0, synced.presentationTimeUs.toDouble(), 1.0)

        val pacer = CarPlayRtpAudioPacer(48_000, 100)
        assertEquals(100_000_000L, pacer.waitNanos(0xFFFF_FF00L, 0L))
        // 0x100 ticks later across the 32-bit wrap: 512 ticks at 48 kHz after the first.
        assertEquals(100_000_000L + 512L * 1_000_000_000L / 48_000, pacer.waitNanos(0x100L, 0L))
        // A packet more than a second late starts the pacing over.
        assertEquals(100_000_000L, pacer.waitNanos(0x200L, 5_000_000_000L))

        val header = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 99).putShort(4, 1).putShort(6, 0x06).putLong(8, 7L)
            .putFloat(40, 800f).putFloat(44, 480f).array()
        val parsed = CarPlayScreenHeader.parse(header)
        assertEquals(99 to 1, parsed.bodySize to parsed.opcode)
        assertTrue(parsed.respectTimestamps && parsed.clearScreen && !parsed.interestingFrame)
        assertEquals(800 to 480, parsed.width to parsed.height)
        assertEquals(CarPlayTouchHid.FINGERS * 5, CarPlayTouchHid.report(emptyList()).size)
    }

    @Test
    fun communicationModeLeasesRestoreOnlyTheirOwnMode() {
        var mode = AudioManager.MODE_NORMAL
        val events = mutableListOf<CarPlayCommunicationModeController.Event>()
        val controller = CarPlayCommunicationModeController({ mode }, { mode = it }, { events += it })
        val call = controller.acquire(100)
        val second = controller.acquire(100)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mode)
        call.close()
        call.close()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mode)
        second.close()
        assertEquals(AudioManager.MODE_NORMAL, mode)
        assertEquals(listOf(1, 2, 1, 0), events.map { it.activeLeases })
        // Someone else took the mode meanwhile: it is left alone.
        controller.acquire(100).also { mode = AudioManager.MODE_RINGTONE }.close()
        assertEquals(AudioManager.MODE_RINGTONE, mode)
    }
}
