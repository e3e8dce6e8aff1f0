package com.evtavan.headunitrevived.carplay.adapter

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.IBinder
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.carplay.CarPlayProjectionActivity
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.DeviceIntent
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import com.evtavan.headunitrevived.utils.ServiceNotification

/**
 * Runs a Carlinkit adapter session, over the network bridge or USB, in the foreground: the adapter's
 * phone, video and audio go to [CarlinkitMediaBus], and touches and key-frame requests go back.
 * A session starts only when the licence allows projection.
 */
class CarlinkitService : Service() {
    companion object {
        const val ACTION_CONNECT_NETWORK = "com.example.tmauto.autobox.CONNECT_NETWORK"
        const val ACTION_CONNECT_USB = "com.example.tmauto.autobox.CONNECT_USB"
        const val ACTION_STOP = "com.example.tmauto.autobox.STOP"
        private const val NOTIFICATION_ID = 3
    }

    private var session: Session? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceNotification.startForeground(this, NOTIFICATION_ID, ServiceNotification.build(this, getString(R.string.notification_projection_active)))
        val link: CarlinkitLink? = when (intent?.action) {
            ACTION_CONNECT_NETWORK -> CarlinkitTcpLink(
                intent.getStringExtra("bridge_host").orEmpty(),
                intent.getIntExtra("bridge_port", CarlinkitTcpLink.DEFAULT_PORT),
                intent.getStringExtra("bridge_token").orEmpty()
            )
            ACTION_CONNECT_USB -> DeviceIntent(intent).getDevice()?.let { CarlinkitUsbLink(getSystemService(UsbManager::class.java), it) }
            else -> null
        }
        session?.stop()
        session = null
        if (link == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (!ActivationManager(this).isProjectionAllowed()) {
            AppLog.w("AutoBox session refused: licence not active")
            stopSelf()
            return START_NOT_STICKY
        }
        val metrics = resources.displayMetrics
        session = Session(link, metrics.widthPixels, metrics.heightPixels) { openProjection(this) }.also { it.start() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        session?.stop()
        session = null
        super.onDestroy()
    }

    /** Shows the projection screen when the adapter's phone connects, unless the user closed it. */
    private fun openProjection(context: Context) {
        if (CarlinkitMediaBus.isAutoOpenSuppressed) return
        context.startActivity(
            Intent(context, CarPlayProjectionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
    }

    /**
     * One adapter session on [link]: the host's opening (open, box settings, AirPlay configuration),
     * a heartbeat every two seconds, and the adapter's frames onto the bus until stopped or the link
     * drops.
     */
    internal class Session(
        private val link: CarlinkitLink,
        private val width: Int,
        private val height: Int,
        private val onPhoneConnected: () -> Unit
    ) {
        private val running = AtomicBoolean(false)

        fun start() {
            if (!running.compareAndSet(false, true)) return
            thread(isDaemon = true, name = "tm-autobox") { run() }
        }

        fun stop() {
            if (!running.getAndSet(false)) return
            link.write(CarlinkitProtocol.closeAdapter())
            link.close()
        }

        private fun run() {
            if (!link.open()) {
                running.set(false)
                AppLog.w("AutoBox: ${link.description} could not be opened")
                return
            }
            CarlinkitMediaBus.adapterSessionStarted()
            CarlinkitMediaBus.touchSink = { touch -> link.write(CarlinkitProtocol.multiTouch(touch.x, touch.y, touch.action, touch.pointerId)) }
            CarlinkitMediaBus.keyFrameSink = { link.write(CarlinkitProtocol.command(CarlinkitProtocol.COMMAND_REQUEST_KEYFRAME)) }
            CarlinkitMediaBus.disconnectSink = { link.write(CarlinkitProtocol.disconnectPhone()) }
            val ownTouchSink = CarlinkitMediaBus.touchSink
            try {
                link.write(CarlinkitProtocol.open(width, height))
                link.write(CarlinkitProtocol.boxSettings(width, height))
                link.write(CarlinkitProtocol.airPlayConfig())
                var lastHeartbeat = 0L
                while (running.get()) {
                    val now = System.currentTimeMillis()
                    if (now - lastHeartbeat >= 2_000) {
                        if (!link.write(CarlinkitProtocol.heartbeat())) break
                        lastHeartbeat = now
                    }
                    val frame = try {
                        link.readFrame(500)
                    } catch (_: java.net.SocketException) {
                        break
                    } ?: continue
                    handle(frame)
                }
            } finally {
                running.set(false)
                link.close()
                if (CarlinkitMediaBus.touchSink === ownTouchSink) {
                    if (CarlinkitMediaBus.isPhoneConnected) CarlinkitMediaBus.ended()
                    CarlinkitMediaBus.touchSink = null
                    CarlinkitMediaBus.keyFrameSink = null
                    CarlinkitMediaBus.disconnectSink = null
                    CarlinkitMediaBus.adapterSessionEnded()
                }
                AppLog.i("AutoBox session ended: ${link.description}")
            }
        }

        private fun handle(frame: CarlinkitProtocol.Frame) {
            val payload = frame.payload
            when (frame.header.type) {
                CarlinkitProtocol.TYPE_PLUGGED -> {
                    val phone = CarlinkitProtocol.littleInt(payload, 0)
                    CarlinkitMediaBus.phoneConnected(phone, wireless = CarlinkitProtocol.littleInt(payload, 4) == 1 || phone == CarlinkitProtocol.PHONE_CARPLAY_WIRELESS)
                    onPhoneConnected()
                }
                // Video: width, height, flags, length and a reserved word, then H.264 Annex-B.
                CarlinkitProtocol.TYPE_VIDEO -> if (payload.size > VIDEO_HEADER) {
                    CarlinkitMediaBus.video(payload, VIDEO_HEADER, payload.size - VIDEO_HEADER, CarlinkitProtocol.littleInt(payload, 0), CarlinkitProtocol.littleInt(payload, 4))
                }
                // Audio: decode type, volume and audio type, then PCM; shorter payloads are commands.
                CarlinkitProtocol.TYPE_AUDIO -> if (payload.size > AUDIO_HEADER) {
                    CarlinkitMediaBus.audio(CarlinkitProtocol.littleInt(payload, 0), CarlinkitProtocol.littleInt(payload, 8), payload, AUDIO_HEADER, payload.size - AUDIO_HEADER)
                }
                CarlinkitProtocol.TYPE_UNPLUGGED -> CarlinkitMediaBus.ended()
            }
        }

        private companion object {
            const val VIDEO_HEADER = 20
            const val AUDIO_HEADER = 12
        }
    }
}
