package com.evtavan.headunitrevived.carplay

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.app.BaseActivity
import com.evtavan.headunitrevived.carplay.adapter.CarPlayH264Renderer
import com.evtavan.headunitrevived.carplay.adapter.CarPlayH264RendererFactory
import com.evtavan.headunitrevived.carplay.adapter.CarlinkitMediaBus
import com.evtavan.headunitrevived.carplay.audio.CarPlayAudioMixPolicy
import com.evtavan.headunitrevived.carplay.audio.CarPlayAudioRole
import com.evtavan.headunitrevived.carplay.audio.CarPlayAudioStreamInfo
import com.evtavan.headunitrevived.carplay.mfi.UsbI2cMfiSigner
import com.evtavan.headunitrevived.carplay.ncm.CarPlayNcmVpnService
import com.evtavan.headunitrevived.carplay.usb.AppleUsbTransport
import com.evtavan.headunitrevived.carplay.usb.CarPlayUsbReenumerationRequired
import com.evtavan.headunitrevived.connection.ProjectionRadioCoordinator
import com.evtavan.headunitrevived.diagnostics.CarPlayPerformanceMonitor
import com.evtavan.headunitrevived.main.MainActivity
import com.evtavan.headunitrevived.security.ActivationManager
import com.evtavan.headunitrevived.utils.AppLog
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * The CarPlay screen: plays what the phone sends over [CarPlayMediaBus] (video onto its surface, each
 * audio stream to its own track, navigation ducking the media), sends touches and media keys back,
 * and shows how far a session has come; a Carlinkit adapter's phone plays here too. Projection starts
 * only when the licence allows it.
 */
class CarPlayProjectionActivity : BaseActivity(), CarPlayMediaBus.Listener, SurfaceHolder.Callback {
    /** Guards the audio tracks and the media gain. */
    internal val audio = Any()
    internal var carPlayMediaGainAnimation = 0L
    internal val systemBarsHandler = Handler(Looper.getMainLooper())
    internal val video: CarPlayH264Renderer = CarPlayH264RendererFactory.create()

    @Volatile
    internal var videoWidth = 0

    @Volatile
    internal var videoHeight = 0

    @Volatile
    private var nalLengthSize: Int? = 4
    private val tracks = HashMap<Long, Pair<CarPlayAudioStreamInfo, AudioTrack>>()
    private val guidanceStreams = HashSet<Long>()
    private var mediaGain = 1f
    private lateinit var surface: SurfaceView
    private var wiredWorker: Thread? = null

    @Volatile
    private var wiredSession: WiredCarPlaySession? = null
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startWired() else show(CarPlayState.Failed("vpn", "connection request refused"))
    }
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surface = SurfaceView(this)
        status = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        })
        surface.holder.addCallback(this)
        video.onFirstFrame = {
            CarPlayMediaBus.publishFirstVideoFrameRendered()
            runOnUiThread { status.text = "" }
        }
        video.onKeyframeNeeded = { CarPlayMediaBus.requestKeyFrame() }
        CarPlayMediaBus.listener = this
        CarlinkitMediaBus.listener = adapter
        CarPlayMediaBus.projectionVisible = true
        if (!ActivationManager(this).isProjectionAllowed()) {
            AppLog.w("CarPlay projection refused: licence not active")
            status.setText(R.string.tm_license_not_activated)
            return
        }
        status.setText(if (CarPlayMediaBus.sessionActive) R.string.tm_carplay_loading_projection else R.string.tm_carplay_checking_mfi)
        CarPlayMediaBus.latestVideoConfig?.let(::onVideoConfig)
        if (!CarPlayMediaBus.sessionActive && !CarlinkitMediaBus.isAdapterSessionActive) startWired()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A phone that came back in its CarPlay configuration opens this screen again.
        if (!CarPlayMediaBus.sessionActive && !CarlinkitMediaBus.isAdapterSessionActive &&
            ActivationManager(this).isProjectionAllowed()
        ) startWired()
    }

    /** Wired CarPlay: MFi chip, USB permission, VPN consent, the phone's CarPlay configuration, then the session. */
    private fun startWired() {
        if (wiredWorker?.isAlive == true) return
        wiredWorker = thread(isDaemon = true, name = "tm-carplay-wired") { runWired() }
    }

    private fun runWired() {
        val usbManager = getSystemService(UsbManager::class.java)
        show(CarPlayState.DiscoveringMfi(usbManager.deviceList.values.joinToString { "%04x:%04x".format(it.vendorId, it.productId) }))
        val discovery = UsbI2cMfiSigner.discover(usbManager)
        val mfi = discovery.signer ?: return show(CarPlayState.WaitingForMfi(discovery.detail, discovery.detail))
        val phone = usbManager.deviceList.values.firstOrNull(AppleUsbTransport::isAppleDevice)
            ?: return show(CarPlayState.Failed("usb", getString(R.string.tm_carplay_connect_iphone_first)))
        if (!usbManager.hasPermission(phone)) {
            show(CarPlayState.WaitingForUsbPermission(phone.deviceName))
            usbManager.requestPermission(
                phone, PendingIntent.getActivity(this, 0, Intent(this, javaClass).setPackage(packageName), if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            )
            return
        }
        VpnService.prepare(this)?.let { consent ->
            runOnUiThread { vpnConsent.launch(consent) }
            return
        }
        show(CarPlayState.OpeningUsb(phone.deviceName))
        val connection = try {
            AppleUsbTransport(usbManager).open(phone)
        } catch (switching: CarPlayUsbReenumerationRequired) {
            return show(CarPlayState.SwitchingUsbMode(switching.configurationIds))
        } catch (error: Exception) {
            return show(CarPlayState.Failed("usb", error.message ?: error.javaClass.simpleName))
        }
        ProjectionRadioCoordinator.acquire(RADIO_OWNER, "wired CarPlay")
        CarPlayPerformanceMonitor.start(this, wifiLinkRecoveryEnabled = false)
        WiredBluetoothPanUplink.claimForWiredUsb("wired CarPlay")
        val session = WiredCarPlaySession(this, connection, mfi) { state ->
            if (state is CarPlayState.Projecting) WiredBluetoothPanUplink.onProjectionStarted(this, "wired CarPlay projecting")
            show(state)
        }
        wiredSession = session
        try {
            session.run()
        } catch (error: Exception) {
            AppLog.e("CarPlay wired session ended", error)
            show(CarPlayState.Failed("session", error.message ?: error.javaClass.simpleName))
        } finally {
            session.close()
            connection.close()
            wiredSession = null
            startService(Intent(this, CarPlayNcmVpnService::class.java).setAction(CarPlayNcmVpnService.ACTION_STOP))
            WiredBluetoothPanUplink.onSessionEnded(this, "wired CarPlay ended")
            CarPlayPerformanceMonitor.stop("wired session ended")
            ProjectionRadioCoordinator.release(RADIO_OWNER, "wired CarPlay ended")
        }
    }

    override fun onDestroy() {
        wiredSession?.close()
        CarPlayMediaBus.projectionVisible = false
        CarPlayMediaBus.detachListener(this)
        if (CarlinkitMediaBus.listener === adapter) CarlinkitMediaBus.listener = null
        video.stop()
        synchronized(audio) {
            tracks.values.forEach { it.second.release() }
            tracks.clear()
        }
        systemBarsHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** A Carlinkit adapter's phone: its H.264 goes to the same renderer, its PCM (little-endian) to a track per stream. */
    private val adapter = object : CarlinkitMediaBus.Listener {
        override fun onVideoFrame(data: ByteArray, offset: Int, length: Int, width: Int, height: Int) {
            videoWidth = width
            videoHeight = height
            video.decode(data, offset, length, width, height)
        }

        override fun onAudioFrame(decodeType: Int, audioType: Int, data: ByteArray, offset: Int, length: Int) {
            val (rate, channels) = ADAPTER_AUDIO[decodeType] ?: return
            synchronized(audio) {
                val key = ADAPTER_TRACK_BASE + audioType
                val track = tracks.getOrPut(key) {
                    CarPlayAudioStreamInfo(key, audioType, CarPlayAudioRole.MEDIA, false) to
                        newTrack(CarPlayAudioProfile(0, rate, channels, CarPlayAudioCodec.PCM_16))
                }.second
                if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
                track.write(data, offset, length, AudioTrack.WRITE_NON_BLOCKING)
            }
        }

        override fun onSessionEnded() = show(CarPlayState.Stopped)
    }

    /** Shows a session stage in words. */
    internal fun show(state: CarPlayState) {
        val text = when (state) {
            is CarPlayState.DiscoveringMfi -> getString(R.string.tm_carplay_checking_mfi)
            is CarPlayState.WaitingForMfi -> getString(R.string.tm_carplay_waiting_mfi)
            is CarPlayState.WaitingForUsbPermission -> getString(R.string.tm_carplay_usb_permission)
            is CarPlayState.SwitchingUsbMode -> getString(R.string.tm_carplay_switching_usb)
            is CarPlayState.OpeningUsb -> getString(R.string.tm_carplay_opening_usb)
            CarPlayState.StartingIap2, CarPlayState.Authenticating -> getString(R.string.tm_carplay_authenticating)
            CarPlayState.StartingProjection -> getString(R.string.tm_carplay_starting)
            is CarPlayState.Projecting -> getString(R.string.tm_carplay_loading_projection)
            is CarPlayState.Failed -> "${state.stage}: ${state.reason}"
            else -> ""
        }
        runOnUiThread { status.text = text }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        video.setSurface(holder.surface)
        CarPlayMediaBus.requestKeyFrame()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        video.setSurface(null)
    }

    override fun onVideoConfig(config: CarPlayMediaBus.VideoConfig) {
        videoWidth = config.width
        videoHeight = config.height
        nalLengthSize = CodecNormalizer.h264NalLengthSize(config.data)
        VideoConfigDecodeAction(config, CodecNormalizer.config(config.codec, config.data), this).invoke()
    }

    override fun onVideoFrame(frame: CarPlayMediaBus.VideoFrame) {
        val annexB = CodecNormalizer.frame(frame.data, nalLengthSize)
        video.decode(annexB, 0, annexB.size, videoWidth, videoHeight, frame.presentationTimeUs, frame.receivedTimeUs)
    }

    override fun onAudioStreamStarting(stream: CarPlayAudioStreamInfo) {
        if (CarPlayAudioMixPolicy.isGuidance(stream)) {
            synchronized(audio) { guidanceStreams += stream.generation }
            fadeMedia(CarPlayAudioMixPolicy.DUCKED_MEDIA_GAIN, CarPlayAudioMixPolicy.DUCK_FADE_MS)
        }
    }

    /** AirPlay PCM is big-endian; the track takes it little-endian. */
    override fun onAudioFrame(stream: CarPlayAudioStreamInfo, format: Long, data: ByteArray) {
        val profile = CarPlayAudioFormat.profile(format) ?: return
        val pcm = ByteArray(data.size - data.size % 2)
        for (i in pcm.indices step 2) {
            pcm[i] = data[i + 1]
            pcm[i + 1] = data[i]
        }
        synchronized(audio) {
            val track = tracks.getOrPut(stream.generation) { stream to newTrack(profile) }.second
            if (track.playState != AudioTrack.PLAYSTATE_PLAYING) track.play()
            if (track.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING) < pcm.size) CarPlayPerformanceMonitor.onAudioOutputDrop()
        }
    }

    override fun onAudioStreamClosed(stream: CarPlayAudioStreamInfo) {
        val restore = synchronized(audio) {
            tracks.remove(stream.generation)?.second?.release()
            guidanceStreams.remove(stream.generation) && guidanceStreams.isEmpty()
        }
        if (restore) fadeMedia(1f, CarPlayAudioMixPolicy.RESTORE_FADE_MS)
    }

    override fun onSessionEnded() = show(CarPlayState.Stopped)

    /** The phone asked for the car's own screen. */
    override fun onHostUiRequested() {
        runOnUiThread {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }

    /** Sets the gain of the media streams that navigation ducks. */
    internal fun applyCarPlayMediaGainLocked(gain: Float) {
        mediaGain = gain
        tracks.values.filter { CarPlayAudioMixPolicy.isDuckableMedia(it.first) }.forEach { it.second.setVolume(gain) }
    }

    private fun fadeMedia(target: Float, durationMs: Long) {
        val animation = Ref.LongRef()
        val start = Ref.FloatRef()
        synchronized(audio) {
            animation.element = ++carPlayMediaGainAnimation
            start.element = mediaGain
        }
        systemBarsHandler.post(CarPlayMediaGainStep(SystemClock.uptimeMillis(), durationMs, start, target, this, animation))
    }

    private fun newTrack(profile: CarPlayAudioProfile): AudioTrack {
        val channels = if (profile.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minimum = AudioTrack.getMinBufferSize(profile.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(profile.sampleRate).setChannelMask(channels).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
            )
            .setBufferSizeInBytes(maxOf(minimum, profile.sampleRate / 5 * profile.channels * 2))
            .build()
            .also { it.setVolume(mediaGain) }
    }

    /** Each finger goes to the phone in stream pixels. */
    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> CarPlayInputController.Action.DOWN
            MotionEvent.ACTION_MOVE -> CarPlayInputController.Action.MOVE
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> CarPlayInputController.Action.UP
            MotionEvent.ACTION_CANCEL -> CarPlayInputController.Action.CANCEL
            else -> return super.dispatchTouchEvent(event)
        }
        val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP || event.actionMasked == MotionEvent.ACTION_UP) event.actionIndex else -1
        val contacts = (0 until event.pointerCount).mapNotNull { index ->
            CarPlayDisplayGeometry.mapLocalTouch(event.getX(index), event.getY(index), surface.width, surface.height, videoWidth, videoHeight)
                ?.let { CarPlayInputController.Contact(it.x, it.y, down = index != lifted && action != CarPlayInputController.Action.CANCEL) }
        }
        if (CarlinkitMediaBus.isAdapterSessionActive) {
            val code = ADAPTER_TOUCH[action] ?: return true
            val index = event.actionIndex
            CarlinkitMediaBus.touch(
                CarlinkitMediaBus.Touch(event.getX(index) / surface.width.coerceAtLeast(1), event.getY(index) / surface.height.coerceAtLeast(1), code, event.getPointerId(index))
            )
        } else if (contacts.isNotEmpty()) {
            CarPlayInputController.send(contacts, action)
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        (CarPlayMediaBus.supportsMediaKey(keyCode) && CarPlayMediaBus.sendMediaKey(keyCode, true)) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        (CarPlayMediaBus.supportsMediaKey(keyCode) && CarPlayMediaBus.sendMediaKey(keyCode, false)) || super.onKeyUp(keyCode, event)

    private companion object {
        const val RADIO_OWNER = "wired-carplay"
        const val ADAPTER_TRACK_BASE = -1_000L

        /** The adapter's decode types: sample rate and channels. */
        val ADAPTER_AUDIO = mapOf(1 to (44_100 to 2), 2 to (44_100 to 2), 3 to (8_000 to 1), 4 to (48_000 to 2), 5 to (16_000 to 1), 6 to (24_000 to 1), 7 to (16_000 to 2))

        /** The adapter's touch actions: down 14, move 15, up 16. */
        val ADAPTER_TOUCH = mapOf(
            CarPlayInputController.Action.DOWN to 14, CarPlayInputController.Action.MOVE to 15,
            CarPlayInputController.Action.UP to 16, CarPlayInputController.Action.CANCEL to 16
        )
    }
}
