package com.evtavan.headunitrevived.carplay.net

import com.evtavan.headunitrevived.carplay.wireless.audio.WirelessOpusDecoder
import com.evtavan.headunitrevived.carplay.wireless.audio.WirelessOpusEncoder
import com.evtavan.headunitrevived.testing.ShadowRawFdParcelFileDescriptor
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.net.Socket
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRawFdParcelFileDescriptor::class])
class NativeNetworkTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    @Test
    fun listenerAcceptsAClientAndReportsItsPortAndPeer() {
        CarPlayNetworkBinding(loopback, interfaceName = null).openTcpServer().use { server ->
            assertTrue(server.port > 0)
            Socket(loopback, server.port).use { client ->
                server.accept(2_000)!!.use {
                    assertEquals(loopback, it.peerAddress)
                    client.getOutputStream().write(7)
                    assertEquals(7, it.input.read())
                }
            }
        }
    }

    @Test
    fun acceptWithNoClientTimesOut() {
        val fd = CarPlayNativeNetwork.createTcpListener("", loopback.address, 0, 0)
        assertTrue(fd >= 0)
        ParcelFileDescriptor.adoptFd(fd).use {
            assertTrue(CarPlayNativeNetwork.localPort(fd) > 0)
            assertEquals(CarPlayNativeNetwork.ACCEPT_TIMEOUT, CarPlayNativeNetwork.accept(fd, 50))
        }
    }

    @Test
    fun opusRoundTripGivesAPacketOfPcm() {
        // 20 ms of a 440 Hz tone, mono 16 kHz, little-endian.
        val pcm = ByteArray(640)
        for (i in 0 until 320) {
            val sample = (sin(2 * PI * 440 * i / 16_000) * 8_000).toInt()
            pcm[2 * i] = sample.toByte()
            pcm[2 * i + 1] = (sample shr 8).toByte()
        }
        WirelessOpusEncoder(16_000, 1, 320, 24_000).use { encoder ->
            WirelessOpusDecoder(16_000, 1).use { decoder ->
                val packet = encoder.encode(pcm)
                assertTrue(packet.size in 1 until pcm.size)
                assertEquals(640, decoder.decode(packet).size)
            }
        }
    }
}
