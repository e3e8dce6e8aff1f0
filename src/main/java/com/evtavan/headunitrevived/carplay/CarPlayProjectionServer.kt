/*
 * Runs the control server for a phone projection session: it listens on TCP port 7000, serves one
 * control connection at a time, and answers RTSP-style requests. Requests arrive in plain text
 * until Pair-Verify yields keys, and after that they pass through a ControlCipher. Pairing, auth
 * and info requests go to helper objects. SETUP either builds the session's timing, event and
 * keep-alive channels or builds per-stream audio, video, voice and iAP receivers, and their ports
 * go back in a binary plist. Each media object is listed in sessionResources and, by stream type,
 * in streamResources, so TEARDOWN, a repeated SETUP of a type, the end of a wireless connection or
 * close() can release it newest first. When wirelessIapTransport is set, requests made before
 * Pair-Verify are gated, startup is bounded by a watchdog, and the iAP link is handed from
 * Bluetooth to the Wi-Fi tunnel.
 */
package com.evtavan.headunitrevived.carplay

import android.content.Context
import android.net.Network
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import com.evtavan.headunitrevived.R
import com.evtavan.headunitrevived.carplay.airplay.AccessoryIdentity
import com.evtavan.headunitrevived.carplay.airplay.AudioStreamReceiver
import com.evtavan.headunitrevived.carplay.airplay.BinaryPlist
import com.evtavan.headunitrevived.carplay.airplay.CarPlayCrypto
import com.evtavan.headunitrevived.carplay.airplay.CarPlayInfo
import com.evtavan.headunitrevived.carplay.airplay.CarPlayMediaClock
import com.evtavan.headunitrevived.carplay.airplay.CarPlayOemIcons
import com.evtavan.headunitrevived.carplay.airplay.CarPlayVideoTransport
import com.evtavan.headunitrevived.carplay.airplay.ControlCipher
import com.evtavan.headunitrevived.carplay.airplay.ControllerPairings
import com.evtavan.headunitrevived.carplay.airplay.EventChannel
import com.evtavan.headunitrevived.carplay.airplay.MicUplink
import com.evtavan.headunitrevived.carplay.airplay.PairSetup
import com.evtavan.headunitrevived.carplay.airplay.PairVerify
import com.evtavan.headunitrevived.carplay.airplay.ScreenStreamReceiver
import com.evtavan.headunitrevived.carplay.airplay.TimingSync
import com.evtavan.headunitrevived.carplay.audio.CarPlayCallAudioRoute
import com.evtavan.headunitrevived.carplay.crypto.CarPlayAuthSetup
import com.evtavan.headunitrevived.carplay.mfi.MfiSigner
import com.evtavan.headunitrevived.carplay.net.CarPlayListenerPolicy
import com.evtavan.headunitrevived.carplay.net.CarPlayNetworkBinding
import com.evtavan.headunitrevived.carplay.net.CarPlayTcpConnection
import com.evtavan.headunitrevived.carplay.wireless.WirelessCarPlayStartupBudget
import com.evtavan.headunitrevived.carplay.wireless.WirelessCarPlayStartupWatchdog
import com.evtavan.headunitrevived.carplay.wireless.WirelessIap2Transport
import com.evtavan.headunitrevived.carplay.wireless.WirelessIapTunnel
import com.evtavan.headunitrevived.carplay.wireless.audio.WirelessAudioSetupPolicy
import com.evtavan.headunitrevived.carplay.wireless.audio.WirelessControlAuthorizationPolicy
import com.evtavan.headunitrevived.carplay.wireless.audio.WirelessVoiceAudioStream
import com.evtavan.headunitrevived.utils.AppLog
import com.evtavan.headunitrevived.utils.HeadUnitScreenConfig
import com.evtavan.headunitrevived.utils.Settings
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.FileInputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Constructing the server already loads identity and pairings and opens the control listener, so
 * an instance holds its port before start(). expectedControlPeer, when non-null, limits which peer
 * may use the control connection, and wildcardControlListener is handed to the network binding and
 * makes the logged listener endpoint a wildcard address.
 */
internal class CarPlayProjectionServer(
    context: Context,
    private val mfi: MfiSigner,
    private val deviceIdentifier: String,
    bindAddress: InetAddress,
    interfaceName: String? = null,
    androidNetwork: Network? = null,
    private val wildcardControlListener: Boolean = false,
    private val expectedControlPeer: InetAddress? = null,
    private val bluetoothIdentifiers: Array<String> = emptyArray(),
    private val advertisedAudioFormats: Array<Map<String, Any>> = CarPlayAudioFormat.advertisedFormats(),
    private val maximumProjectionWidth: Int? = null,
    private val maximumProjectionHeight: Int? = null,
    private val videoTransport: CarPlayVideoTransport,
    private val wirelessIapTransport: WirelessIap2Transport? = null,
    wirelessStartupWaitTrial: Boolean = false,
    private val onBluetoothDisableRequested: (String) -> Unit = {},
    // Invoked on RECORD with the phone name from the request, if it has one.
    private val onProjecting: (String?) -> Unit = {}
) : Closeable {
    // The watchdog and the 120 s first-connection wait apply only when the trial flag is on and a
    // wireless iAP transport exists; otherwise the 45 s limits apply.
    private val wirelessStartupWaitEnabled =
        wirelessStartupWaitTrial && wirelessIapTransport != null
    private val appContext = context.applicationContext
    private val display = appContext.resources.displayMetrics
    private val panelSize = CarPlayDisplayGeometry.physicalPanelSize(appContext)
    // A negotiated dimension of zero or less falls back to the app's display metrics, and init is
    // called before those getters are read. Example: negotiated 1920x720 with
    // maximumProjectionWidth 1280 gives 1280x720 before fitToPanel is given the panel size, while
    // a null or non-positive maximum leaves that dimension uncapped.
    private val projectionSize: CarPlayPixelSize = run {
        val settings = Settings(appContext)
        HeadUnitScreenConfig.init(appContext, display, settings)
        val width = HeadUnitScreenConfig.getNegotiatedWidth()
            .takeIf { it > 0 }
            ?: display.widthPixels
        val height = HeadUnitScreenConfig.getNegotiatedHeight()
            .takeIf { it > 0 }
            ?: display.heightPixels
        // The optional maximum caps the negotiated size, and the physical panel
        // is the hard ceiling for the advertised projection.
        val cappedWidth = maximumProjectionWidth
            ?.takeIf { it > 0 }
            ?.let { minOf(width, it) }
            ?: width
        val cappedHeight = maximumProjectionHeight
            ?.takeIf { it > 0 }
            ?.let { minOf(height, it) }
            ?: height
        CarPlayDisplayGeometry.fitToPanel(
            maximumWidth = cappedWidth,
            maximumHeight = cappedHeight,
            panelWidth = panelSize.width,
            panelHeight = panelSize.height
        )
    }
    private val projectionWidth = projectionSize.width
    private val projectionHeight = projectionSize.height
    private val identity = AccessoryIdentity.load(appContext)
    private val pairings = ControllerPairings(appContext)
    private val network = CarPlayNetworkBinding(
        localAddress = bindAddress,
        interfaceName = interfaceName,
        androidNetwork = androidNetwork,
        wildcardControlListener = wildcardControlListener
    )
    // This address and port are what the logs report as advertised, even when the listener itself
    // is bound on a wildcard.
    private val advertisedEndpoint = InetSocketAddress(bindAddress, CARPLAY_CONTROL_PORT)
    // The listener is opened during construction, so any failure to open port 7000 comes out of
    // the constructor rather than out of start().
    private val server = network.openTcpServer(CARPLAY_CONTROL_PORT)
    private val listenerEndpoint = if (wildcardControlListener) {
        if (bindAddress is Inet4Address) "0.0.0.0:${server.port}" else "[::]:${server.port}"
    } else {
        "${bindAddress.hostAddress}:${server.port}"
    }
    // Cleared by close() and read by the accept loop, the request loop and the registration
    // helpers, which close anything added after shutdown.
    private val running = AtomicBoolean(false)
    // Every closeable created for the session, in creation order; this list is also the lock that
    // guards streamResources.
    private val sessionResources = mutableListOf<Closeable>()
    // For each stream type, the part of sessionResources created for that type, so one type can be
    // torn down without touching the others.
    private val streamResources = hashMapOf<Int, MutableList<Closeable>>()
    // Call audio routes acquired during audio SETUP. They are also listed in the stream maps, and
    // they are released at the end of every control connection.
    private val callAudioRoutes = CopyOnWriteArrayList<Closeable>()
    // For each audio stream type, the type and sample rate that the feedback request returns.
    // Entries are filled on audio SETUP and removed with the stream.
    private val audioFeedback = ConcurrentHashMap<Int, Map<String, Any?>>()
    // Wireless voice streams by type, which are told about SETUP and RECORD acknowledgements after
    // those responses are flushed.
    private val wirelessVoiceStreams = ConcurrentHashMap<Int, WirelessVoiceAudioStream>()
    // Set once the Bluetooth handoff callback has run. Nothing in this class resets it, so the
    // handoff happens at most once per server.
    private val wirelessBluetoothDisabled = AtomicBoolean(false)
    // Kept so close() can shut the connection currently being served; runSession clears it only if
    // it still refers to that connection.
    @Volatile private var activeControlConnection: CarPlayTcpConnection? = null
    private var reachabilityProbeUrl: String? = null
    // Replaced by each session SETUP. Video SETUP hands the current instance to its receiver, so a
    // video stream set up before a new session SETUP keeps the older clock.
    @Volatile private var mediaClock: CarPlayMediaClock = CarPlayMediaClock()
    // Whether a RECORD got a 200 in this session. It is passed to voice streams acknowledged later
    // and reset by closeSessionResources.
    @Volatile private var wirelessRecordAcknowledged = false

    val port: Int
        get() = server.port

    val pairingIdentifier: String
        get() = identity.pairingId

    // Returns a copy, so callers cannot alter the stored public key.
    val pairingPublicKey: ByteArray
        get() = identity.publicKey.copyOf()

    init {
        // Geometry is published at construction, before any connection, so display consumers
        // already know the size that /info will advertise.
        CarPlayMediaBus.publishDisplayGeometry(projectionWidth, projectionHeight)
        AppLog.i(
            "CarPlay advertised projection: ${projectionWidth}x${projectionHeight}; " +
                    "physicalPanel=${panelSize.width}x${panelSize.height}; " +
                    "appMetrics=${display.widthPixels}x${display.heightPixels}"
        )
    }

    // Must run before runSession, because both of its loops stop at once while running is false.
    fun start() {
        running.set(true)
        AppLog.i(
            "CarPlay RTSP server listening on $listenerEndpoint; " +
                    "advertised=$advertisedEndpoint; compatibility=byd-ncm-late-ready-retry-v15"
        )
        reachabilityProbeUrl?.let {
            CarPlayMediaBus.publishReachabilityProbe(it)
            AppLog.i("CarPlay BYD reachability probe ready; open the displayed Safari URL while RTSP is waiting")
        }
    }

    // Accepts control connections one at a time until close() or keepRunning stops it, and serves
    // each connection fully before the next accept. It throws IllegalStateException if no
    // connection arrives before the first-connection deadline; once one connection has been
    // accepted, later gaps between connections never time out.
    fun runSession(keepRunning: () -> Boolean) {
        // Wireless links get a longer wait for the first control connection than USB.
        val writeProjectionDeadline = System.currentTimeMillis() + FIRST_CONNECTION_TIMEOUT_MS
        // The wireless deadline uses elapsedRealtime, which counts from boot including sleep and
        // ignores wall-clock changes; the other deadline uses currentTimeMillis.
        val wirelessFirstDeadline = if (wirelessStartupWaitEnabled) {
            AppLog.i("CarPlay wireless wait trial143: firstControl=120s handshakeGrace=60s hardLimit=180s")
            SystemClock.elapsedRealtime() + WIRELESS_FIRST_CONNECTION_TIMEOUT_MS
        } else {
            null
        }
        var acceptedConnection = false
        var acceptTimeouts = 0
        while (running.get() && keepRunning()) {
            // A null result is handled as an accept timeout of up to 1 s, so the loop can recheck
            // running, keepRunning and the deadline.
            val connection = server.accept(ACCEPT_TIMEOUT_MS)
            if (connection == null) {
                acceptTimeouts++
                if (acceptTimeouts == 1 || acceptTimeouts % RTSP_WAIT_LOG_INTERVAL == 0) {
                    val firstRemaining = firstConnectionRemainingMs(wirelessFirstDeadline, writeProjectionDeadline)
                        .coerceAtLeast(0L)
                    AppLog.i(
                        "CarPlay RTSP accept wait: timeouts=$acceptTimeouts " +
                                "remaining=${firstRemaining}ms listener=$listenerEndpoint " +
                                "advertised=$advertisedEndpoint running=${running.get()} " +
                                "keepRunning=${keepRunning()}"
                    )
                }
                // check(false) always throws IllegalStateException with the given message, which
                // ends runSession. This applies only before the first accepted connection.
                if (!acceptedConnection && firstConnectionRemainingMs(wirelessFirstDeadline, writeProjectionDeadline) <= 0L) {
                    check(false) {
                        "iPhone could not reach the CarPlay display service on $advertisedEndpoint"
                    }
                }
                continue
            }
            connection.use {
                // A connection from an unexpected peer is closed by use and the loop goes back to
                // accept. It does not count as accepted, so the first-connection deadline keeps
                // running.
                if (!CarPlayListenerPolicy.acceptsPeer(expectedControlPeer, connection.peerAddress)) {
                    AppLog.w(
                        "CarPlay rejected an unexpected control peer " +
                                "${connection.peerAddress.hostAddress}; expected the paired iPhone link"
                    )
                    return@use
                }
                activeControlConnection = connection
                acceptedConnection = true
                try {
                    AppLog.i("CarPlay RTSP connection accepted from ${connection.peerAddress.hostAddress}")
                    handleConnection(connection, keepRunning)
                } finally {
                    // On the wireless link every control connection releases its
                    // media bindings so the next connection starts clean.
                    if (wirelessIapTransport != null) closeSessionResources()
                    // Call routes are released after every connection, even when no wireless
                    // transport is set and the stream resources stay open.
                    releaseCallAudioRoutes()
                    // Cleared only if close() has not already cleared or replaced the field.
                    if (activeControlConnection === connection) activeControlConnection = null
                }
            }
        }
    }

    // Uses the wireless deadline when there is one and measures each deadline against the clock it
    // was built from. A negative result means the deadline has passed.
    private fun firstConnectionRemainingMs(
        wirelessDeadline: Long?,
        usbDeadline: Long
    ): Long =
        if (wirelessDeadline != null) {
            wirelessDeadline - SystemClock.elapsedRealtime()
        } else {
            usbDeadline - System.currentTimeMillis()
        }

    // Stops the loops first, so registrations running at the same time close what they add. It
    // then releases media, the live control socket and the listener, and ignores failures while
    // closing the socket and the listener.
    override fun close() {
        running.set(false)
        closeSessionResources()
        runCatching { activeControlConnection?.close() }
        activeControlConnection = null
        runCatching { server.close() }
        reachabilityProbeUrl?.let(CarPlayMediaBus::clearReachabilityProbe)
        CarPlayMediaBus.publishSessionEnded()
    }

    // Serves one control connection: it reads a request, answers it, then checks the deadlines and
    // whether encryption should start, until EOF, shutdown or a failure. A normal end publishes
    // session-ended; any throwable is rethrown, replaced by the watchdog's own failure when the
    // watchdog has one.
    private fun handleConnection(
        connection: CarPlayTcpConnection,
        keepRunning: () -> Boolean
    ) {
        val input = DataInputStream(connection.input)
        val output = connection.output
        val pairSetup = PairSetup(identity, pairings)
        val pairVerify = PairVerify(identity, pairings)
        // Null until Pair-Verify yields keys; after that every read and write goes through it.
        var cipher: ControlCipher? = null
        // Ciphertext that does not yet form a full frame, and plaintext left after the last parsed
        // request; both carry over from one request to the next.
        var encrypted = ByteArray(0)
        var clear = ByteArray(0)
        // Wall-clock limit, used when there is no watchdog, for projection to start on this
        // connection: 45 s after it was accepted.
        val projectionDeadline = System.currentTimeMillis() + PROJECTION_START_TIMEOUT_MS
        val startupWatchdog = if (wirelessStartupWaitEnabled) {
            WirelessCarPlayStartupWatchdog(
                { SystemClock.elapsedRealtime() },
                {
                    // The startup wait expired: shut the control socket down so
                    // the blocked read returns.
                    runCatching {
                        // Shutting the descriptor down wakes a read blocked in the request loop.
                        // The cast succeeds only when the input is a FileInputStream; any failure
                        // is ignored, and close() still runs.
                        Os.shutdown((connection.input as FileInputStream).fd, OsConstants.SHUT_RDWR)
                    }
                    connection.close()
                }
            )
        } else {
            null
        }
        try {
            while (running.get() && keepRunning()) {
                val request = try {
                    if (cipher != null) {
                        val read = readEncryptedRequest(input, cipher!!, encrypted, clear)
                        encrypted = read.encryptedRemaining
                        clear = read.clearRemaining
                        read.request
                    } else {
                        readPlainRequest(input)
                    }
                } catch (e: SocketTimeoutException) {
                    if (startupWatchdog != null) {
                        startupWatchdog.checkWaiting()
                    } else if (!CarPlayMediaBus.sessionActive && System.currentTimeMillis() >= projectionDeadline) {
                        check(false) { "iPhone opened CarPlay control but did not start projection within 45s" }
                    }
                    continue
                } catch (e: EOFException) {
                    startupWatchdog?.checkWaiting()
                    break
                }

                startupWatchdog?.checkWaiting()
                // Captured before handling so reportWirelessStartupProgress can tell which request
                // completed Pair-Verify.
                val pairVerifiedBeforeRequest = pairVerify.keys != null
                // With a watchdog, RECORD runs through recordAttempt, which counts a 2xx status as
                // an accepted attempt.
                val response = if (startupWatchdog != null && request.method == "RECORD") {
                    startupWatchdog.recordAttempt(
                        handle = { handle(request, pairSetup, pairVerify, connection.peerAddress) },
                        accepted = { it.status in 200..299 }
                    )
                } else {
                    handle(request, pairSetup, pairVerify, connection.peerAddress)
                }
                // The response is built from the request so it reuses the request's protocol and
                // CSeq.
                val responseBytes = buildResponse(request, response)
                // Only a cipher that existed before this request encrypts the response. The
                // response that completes Pair-Verify therefore goes out in plain text, and the
                // cipher is created after it.
                output.write(cipher?.encrypt(responseBytes) ?: responseBytes)
                output.flush()
                // Voice streams hear about an acknowledgement only after the response has been
                // flushed to the phone.
                acknowledgeWirelessVoiceResponse(request.method, response.status)
                if (startupWatchdog != null) {
                    // Startup progress is reported only while the media bus does not report an
                    // active session.
                    if (!CarPlayMediaBus.sessionActive) {
                        reportWirelessStartupProgress(
                            startupWatchdog,
                            request,
                            response,
                            pairVerifiedBeforeRequest,
                            pairVerify
                        )
                    }
                    startupWatchdog.checkWaiting()
                } else if (!CarPlayMediaBus.sessionActive && System.currentTimeMillis() >= projectionDeadline) {
                    check(false) { "iPhone opened CarPlay control but did not start projection within 45s" }
                }
                // Created once: later requests keep the first cipher even if pairVerify exposes
                // new keys.
                val keys = pairVerify.keys
                if (cipher == null && keys != null) {
                    cipher = ControlCipher(keys.readKey, keys.writeKey)
                    AppLog.i("CarPlay RTSP control encryption active")
                }
            }
            CarPlayMediaBus.publishSessionEnded()
            startupWatchdog?.close()
        } catch (failure: Throwable) {
            val terminal = if (startupWatchdog != null) {
                // A socket closed by the watchdog is reported as the watchdog's
                // failure rather than as an ordinary disconnection.
                runCatching { startupWatchdog.checkWaiting() }.exceptionOrNull() ?: failure
            } else {
                failure
            }
            startupWatchdog?.close()
            throw terminal
        }
    }

    // Maps a successful request made after Pair-Verify to a startup stage. The request during
    // which keys appeared counts as PAIR_VERIFIED; after that, a POST ending in auth-setup counts,
    // and so does a SETUP with no streams. A SETUP body that fails to decode gives no stage. The
    // stage is logged only when wait.progress returns true.
    private fun reportWirelessStartupProgress(
        wait: WirelessCarPlayStartupWatchdog,
        request: RtspRequest,
        response: RtspResponse,
        wasPairVerified: Boolean,
        verify: PairVerify
    ) {
        if (response.status !in 200..299 || verify.keys == null) return
        val path = request.path.lowercase(Locale.ROOT)
        val stage = when {
            !wasPairVerified -> WirelessCarPlayStartupBudget.Progress.PAIR_VERIFIED
            request.method == "POST" && path.endsWith("/auth-setup") ->
                WirelessCarPlayStartupBudget.Progress.AUTH_SETUP_ACCEPTED
            // Only the session SETUP, which carries no streams, counts here.
            request.method == "SETUP" &&
                    runCatching { !BinaryPlist.decode(request.body).containsKey("streams") }
                        .getOrDefault(false) ->
                WirelessCarPlayStartupBudget.Progress.SESSION_SETUP_ACCEPTED
            else -> null
        }
        if (stage != null && wait.progress(stage)) {
            AppLog.i("CarPlay wireless startup progress accepted: $stage")
        }
    }

    // Routes a request by its lowercased path suffix, then by method, and the first match wins, so
    // a SETUP whose path ends in /info is answered as info. On a wireless link, requests that the
    // policy refuses before Pair-Verify get a 403 with no body.
    private fun handle(
        request: RtspRequest,
        pairSetup: PairSetup,
        pairVerify: PairVerify,
        peerAddress: InetAddress
    ): RtspResponse {
        val path = request.path.lowercase(Locale.ROOT)
        AppLog.i("CarPlay RTSP ${request.method} ${request.path} body=${request.body.size}")
        if (wirelessIapTransport != null &&
            !WirelessControlAuthorizationPolicy.allows(
                method = request.method,
                path = path,
                pairVerified = pairVerify.keys != null
            )
        ) {
            AppLog.w("CarPlay wireless control rejected before completed Pair-Verify: ${request.method}")
            return RtspResponse(status = 403)
        }
        return when {
            // The pair-setup and pair-verify bodies are handed over as they are, and the helpers'
            // TLV8 replies are returned as the body.
            path.endsWith("/pair-setup") ->
                RtspResponse(
                    headers = mapOf("Content-Type" to "application/pairing+tlv8"),
                    body = pairSetup.handle(request.body)
                )
            path.endsWith("/pair-verify") ->
                RtspResponse(
                    headers = mapOf("Content-Type" to "application/pairing+tlv8"),
                    body = pairVerify.handle(request.body)
                )
            // A new auth-setup responder is created for every request, using the shared MfiSigner.
            path.endsWith("/auth-setup") ->
                RtspResponse(
                    headers = mapOf("Content-Type" to "application/octet-stream"),
                    body = CarPlayAuthSetup(mfi).respond(request.body)
                )
            // The info plist is rebuilt on every request, which reloads the OEM icons and the exit
            // label each time.
            path.endsWith("/info") ->
                RtspResponse(
                    headers = mapOf("Content-Type" to "application/x-apple-binary-plist"),
                    body = BinaryPlist.encode(
                        CarPlayInfo.build(
                            projectionWidth,
                            projectionHeight,
                            deviceIdentifier,
                            identity.pairingId,
                            identity.publicKey,
                            appContext.getString(R.string.tm_carplay_oem_exit),
                            CarPlayOemIcons.load(appContext),
                            bluetoothIdentifiers,
                            advertisedAudioFormats
                        )
                    )
                )
            request.method == "SETUP" -> handleSetup(request, pairVerify, peerAddress)
            request.method == "RECORD" -> {
                // A missing or undecodable body leaves the name null; the callback and the
                // session-active publication still happen.
                val phoneName = runCatching {
                    val plist = BinaryPlist.decode(request.body)
                    plist["name"] as? String
                }.getOrNull()
                onProjecting(phoneName)
                CarPlayMediaBus.publishSessionActive()
                RtspResponse()
            }
            request.method == "POST" && path.endsWith("/command") -> handlePhoneCommand(request)
            request.method == "POST" && path.endsWith("/feedback") -> buildFeedback()
            // TEARDOWN always answers 200, whatever handleTeardown closes.
            request.method == "TEARDOWN" -> {
                handleTeardown(request)
                RtspResponse()
            }
            else -> RtspResponse()
        }
    }

    // Handles commands sent by the phone and always answers 200 with an empty body, even when the
    // body cannot be decoded or the type is unknown.
    private fun handlePhoneCommand(request: RtspRequest): RtspResponse {
        val command = runCatching { BinaryPlist.decode(request.body) }.getOrElse { error ->
            AppLog.w("Could not decode CarPlay control command: ${error.message}")
            return RtspResponse()
        }
        // A missing type becomes the empty string, which falls to the else branch and is not
        // logged.
        val type = command["type"]?.toString().orEmpty()
        when (type) {
            "duckAudio",
            "unduckAudio",
            "modesChanged",
            "suggestUI" -> Unit
            "disableBluetooth" -> {
                val parameters = command["params"] as? Map<*, *>
                // A missing deviceID is passed on as an empty string.
                handleWirelessBluetoothDisable(parameters?.get("deviceID")?.toString().orEmpty())
            }
            "iAPSendMessage" -> {
                val parameters = command["params"] as? Map<*, *>
                val data = parameters?.get("data") as? ByteArray
                // The payload is forwarded only if it decodes as raw bytes and a wireless
                // transport exists.
                if (data != null) wirelessIapTransport?.receiveFromTunnel(data)
            }
            "requestUI" -> {
                // Selecting the OEM icon in CarPlay returns to the host UI.
                AppLog.i("CarPlay OEM icon selected on control channel: returning to TM Auto UI")
                CarPlayMediaBus.requestHostUi()
            }
            else -> if (type.isNotEmpty()) AppLog.i("CarPlay control command: $type")
        }
        return RtspResponse()
    }

    // Takes two forms. A body with no streams sets up the session channels; a body with streams
    // sets up media streams and returns their ports. Both forms need the Pair-Verify shared
    // secret, and without it the answer is 400 before anything is created.
    private fun handleSetup(
        request: RtspRequest,
        pairVerify: PairVerify,
        peerAddress: InetAddress
    ): RtspResponse {
        val body = BinaryPlist.decode(request.body)
        // streams may decode as a List or as an Array. Non-map entries of an Array are dropped,
        // and a missing key gives null, which selects session setup.
        val streams = body["streams"] as? List<Map<String, Any?>>
            ?: (body["streams"] as? Array<*>)?.mapNotNull { it as? Map<String, Any?> }
        val shared = pairVerify.shared ?: return RtspResponse(status = 400)

        if (streams == null) {
            // A missing timingPort is passed to TimingSync as 0.
            val peerTimingPort = (body["timingPort"] as? Number)?.toInt() ?: 0
            // Each session SETUP starts a fresh media clock for that session.
            val sessionMediaClock = CarPlayMediaClock()
            mediaClock = sessionMediaClock
            // Timing and event channels are registered before start(), so a shutdown that races
            // this call still closes them.
            val timing = TimingSync(network, peerAddress, peerTimingPort, sessionMediaClock)
            addSessionResource(timing)
            timing.start()
            val events = EventChannel(
                network,
                shared,
                ::handleWirelessBluetoothDisable,
                { message -> wirelessIapTransport?.receiveFromTunnel(message) }
            )
            addSessionResource(events)
            events.start()
            // iAP data from the transport is sent over this session's event channel, which is
            // attached on each session SETUP.
            wirelessIapTransport?.attachEventSender { data -> events.sendIAP(data) }
            // In this class the socket only supplies a local port for the response, and it is
            // closed with the session.
            val keepAlive = network.openDatagramSocket(1000)
            addSessionResource(Closeable { keepAlive.close() })
            // Ports go out as Long values, and the linked map keeps the keys in this order in the
            // plist.
            val responsePlist = linkedMapOf<String, Any>(
                "timingPort" to timing.port.toLong(),
                "eventPort" to events.port.toLong(),
                "keepAlivePort" to keepAlive.localPort.toLong(),
                "enabledFeatures" to arrayOf("iAPChannel", "viewAreas")
            )
            return plistResponse(responsePlist)
        }

        // All wireless voice streams are built before any existing stream is closed, so a failure
        // answers 400 and leaves the current streams running.
        val createdWirelessVoice = try {
            prepareWirelessVoiceStreams(streams, shared, peerAddress)
        } catch (error: Exception) {
            AppLog.w("CarPlay wireless audio SETUP rejected before stream replacement: ${error.message}")
            return RtspResponse(status = 400)
        }
        val createdResponses = mutableListOf<Map<String, Any?>>()
        try {
            for (stream in streams) {
                // Entries without a numeric type are skipped and get no response entry.
                val type = (stream["type"] as? Number)?.toInt() ?: continue
                // A stream type that is set up again replaces its earlier resources.
                closeStreamResources(type)
                val connectionId = stream["streamConnectionID"] ?: 0
                // Removing the entry hands the stream to this loop; anything still left in the map
                // is closed in finally.
                val preparedWirelessVoice = createdWirelessVoice.remove(type)
                if (preparedWirelessVoice != null) {
                    val wireless = WirelessAudioSetupPolicy.validate(stream)
                    registerCallAudioRoute(type, wireless.audioType)
                    registerStreamResource(type, preparedWirelessVoice)
                    wirelessVoiceStreams[type] = preparedWirelessVoice
                    preparedWirelessVoice.start()
                    audioFeedback[type] = mapOf(
                        "type" to type.toLong(),
                        "sampleRate" to wireless.voice!!.sampleRate.toLong()
                    )
                    createdResponses += mapOf(
                        "type" to type.toLong(),
                        "dataPort" to preparedWirelessVoice.dataPort.toLong(),
                        "controlPort" to preparedWirelessVoice.controlPort.toLong(),
                        "streamConnectionID" to connectionId
                    )
                    AppLog.i(
                        "CarPlay wireless voice SETUP type=$type " +
                                "audioType=${wireless.audioType} format=0x" +
                                "${wireless.format.toString(16)} micPort=${wireless.microphonePort} " +
                                "frames=${wireless.framesPerPacket} codec=Opus"
                    )
                    continue
                }
                // The salt appends the ID as an unsigned decimal, so ID 5 gives
                // "DataStream-Salt5".
                val connectionIdText = connectionId.toUnsignedDecimal()
                // Each stream key is HKDF of the Pair-Verify shared secret, salted with the stream
                // connection ID; the same salt with the Input label gives the microphone key
                // below.
                val key = CarPlayCrypto.hkdf(
                    shared,
                    "DataStream-Salt$connectionIdText",
                    "DataStream-Output-Encryption-Key"
                )
                AppLog.i("CarPlay SETUP stream type=$type id=$connectionIdText")
                // Log every SETUP field, sorted by name, for diagnostics.
                AppLog.i(
                    "CarPlay SETUP stream fields=${
                        stream.entries
                            .sortedWith(compareBy({ it.key }))
                            .joinToString(prefix = "{", postfix = "}") { (field, value) ->
                                "$field=${diagnosticValue(value)}"
                            }
                    }"
                )

                // Types 100 to 102 build audio receivers, 110 video and 130 the iAP data stream.
                // Any other type has already had its earlier resources closed, but it gets no new
                // ones and no response entry.
                when (type) {
                    100, 101, 102 -> {
                        val audioFormatCode = (stream["audioFormat"] as? Number)?.toLong() ?: 0L
                        val audioFormat = CarPlayAudioFormat.profile(audioFormatCode)
                        // An unsupported format is skipped after closeStreamResources has already
                        // run, so the type is left with no stream and no response entry.
                        if (audioFormat == null) {
                            AppLog.w("CarPlay rejected unsupported audio SETUP type=$type format=0x${audioFormatCode.toString(16)}")
                            continue
                        }
                        val micPort = (stream["dataPort"] as? Number)?.toInt() ?: 0
                        val audioType = stream["audioType"]?.toString().orEmpty()
                        val isWireless = wirelessIapTransport != null
                        // Wireless media audio in AAC-LC defaults to 1024 frames per packet.
                        val isWirelessMediaAudio = isWireless && type == 102
                        // Example: wireless type 102 in AAC-LC with neither spf nor
                        // framesPerPacket gets 1024; wireless type 100 without them gets 0, as
                        // does any non-wireless stream without framesPerPacket.
                        val framesPerPacket = if (isWireless) {
                            (stream["spf"] ?: stream["framesPerPacket"])
                                .let { (it as? Number)?.toInt() }
                                ?: if (isWirelessMediaAudio &&
                                    audioFormat.codec == CarPlayAudioCodec.AAC_LC
                                ) {
                                    1024
                                } else {
                                    0
                                }
                        } else {
                            (stream["framesPerPacket"] as? Number)?.toInt() ?: 0
                        }
                        // Only wireless media audio passes on the phone's latency, clamped to
                        // 0..2000 ms, so 2500 becomes 2000; every other stream uses 0.
                        val reportedLatency = if (isWirelessMediaAudio) {
                            (stream["audioLatencyMs"] as? Number)?.toInt()
                                ?.coerceIn(0, 2000)
                                ?: 0
                        } else {
                            0
                        }
                        AppLog.i(
                            "CarPlay audio SETUP type=$type audioType=$audioType format=0x${audioFormatCode.toString(16)} micPort=$micPort frames=$framesPerPacket latency=${reportedLatency}ms"
                        )
                        // The route is acquired before the receiver and registered under the same
                        // type, so tearing the type down also releases it.
                        registerCallAudioRoute(type, audioType)

                        // The receiver is created first so the microphone uplink
                        // can hand its frames to it.
                        var uplink: MicUplink? = null
                        // onFirstPacket reads uplink when the first packet arrives. uplink is
                        // assigned before receiver.start(), so any microphone uplink exists by
                        // then.
                        val receiver = AudioStreamReceiver(
                            network,
                            type,
                            audioFormatCode,
                            audioFormat,
                            framesPerPacket,
                            reportedLatency,
                            key,
                            audioType = audioType,
                            onFirstPacket = { uplink?.start() }
                        )
                        registerStreamResource(type, receiver)
                        // A microphone uplink is made only for type 100, with a port given by the
                        // phone and mono 16-bit PCM; its frames go out through receiver.send.
                        if (type == 100 && micPort > 0) {
                            if (audioFormat.codec == CarPlayAudioCodec.PCM_16 &&
                                audioFormat.channels == 1
                            ) {
                                val micKey = CarPlayCrypto.hkdf(
                                    shared,
                                    "DataStream-Salt$connectionIdText",
                                    "DataStream-Input-Encryption-Key"
                                )
                                // Packet duration in ms comes from frames and rate by integer
                                // division: 480 frames at 24000 Hz gives 20 ms, and 10 frames at
                                // 48000 Hz gives 0, which is raised to 1. Without a frame count,
                                // 20 ms is used.
                                val micPacketMs = if (framesPerPacket > 0) {
                                    (framesPerPacket * 1000 / audioFormat.sampleRate)
                                        .coerceAtLeast(1)
                                } else {
                                    20
                                }
                                // Registered after the receiver, so newest-first teardown closes
                                // the uplink before the receiver it sends through.
                                uplink = MicUplink(
                                    appContext,
                                    micKey,
                                    peerAddress,
                                    micPort,
                                    audioFormat.sampleRate,
                                    audioFormat.channels,
                                    type,
                                    micPacketMs,
                                    receiver::send
                                ).also { console -> registerStreamResource(type, console) }
                            } else {
                                AppLog.i("CarPlay mic waits for a supported PCM input format")
                            }
                        }
                        receiver.start()
                        // Feedback reports this type's sample rate until the type is torn down.
                        audioFeedback[type] = mapOf(
                            "type" to type.toLong(),
                            "sampleRate" to audioFormat.sampleRate.toLong()
                        )

                        createdResponses += mapOf(
                            "type" to type.toLong(),
                            "dataPort" to receiver.dataPort.toLong(),
                            "controlPort" to receiver.controlPort.toLong(),
                            "streamConnectionID" to connectionId
                        )
                    }
                    110 -> {
                        // Latency is clamped to 0..500 ms, and a missing value uses 25 ms.
                        val videoLatency = (stream["latencyMs"] as? Number)
                            ?.toInt()
                            ?.coerceIn(0, 500)
                            ?: DEFAULT_VIDEO_LATENCY_MS
                        // Gets the media clock that is current at this moment, that is, the one
                        // from the latest session SETUP.
                        val receiver = ScreenStreamReceiver(
                            network,
                            key,
                            mediaClock,
                            videoLatency,
                            videoTransport
                        )
                        registerStreamResource(type, receiver)
                        receiver.start()
                        createdResponses += mapOf(
                            "type" to type.toLong(),
                            "dataPort" to receiver.port.toLong(),
                            "streamConnectionID" to connectionId
                        )
                    }
                    130 -> {
                        val transport = wirelessIapTransport
                        // The UUID is compared in uppercase, so a lowercase value from the phone
                        // still matches.
                        val clientTypeUuid = (stream["clientTypeUUID"]?.toString() ?: "")
                            .uppercase(Locale.ROOT)
                        // The seed becomes an unsigned decimal string, and a missing seed gives
                        // null.
                        val seed = stream["seed"]?.toUnsignedDecimal()
                        // The tunnel is created only when there is a wireless transport, the fixed
                        // client type UUID and a seed; otherwise the entry is logged and left out
                        // of the response.
                        if (transport != null &&
                            clientTypeUuid == "E9459FD0-BCAD-4C45-820F-1E72447EF2F2" &&
                            seed != null
                        ) {
                            val tunnel = WirelessIapTunnel(
                                network,
                                shared,
                                seed,
                                transport::receiveFromTunnel
                            ).also { registerStreamResource(type, it) }
                            tunnel.start()
                            // The tunnel is marked ready before the SETUP response is sent.
                            transport.markTunnelReady()
                            AppLog.i("CarPlay wireless iAP DataStream ready on port ${tunnel.port}")
                            // This entry carries streamID 1 instead of echoing a
                            // streamConnectionID.
                            createdResponses += mapOf(
                                "type" to type.toLong(),
                                "streamID" to 1L,
                                "dataPort" to tunnel.port.toLong()
                            )
                        } else {
                            AppLog.w(
                                "CarPlay ignored unsupported iAP DataStream " +
                                        "uuid=${clientTypeUuid.ifEmpty { "missing" }} " +
                                        "seed=${seed ?: "missing"}"
                            )
                        }
                    }
                }
            }
        } finally {
            // Close prepared voice streams that no SETUP entry took over.
            createdWirelessVoice.values.forEach { runCatching { it.close() } }
        }
        // The response lists only the streams actually created, in request order.
        return plistResponse(mapOf("streams" to createdResponses.toTypedArray()))
    }

    // Builds every wireless voice stream the SETUP asks for, before any of them is started or
    // registered, and returns them by type in selection order; with no wireless transport it
    // returns an empty map. Any failure, including no stream entry with the selected type, closes
    // the streams built so far and is rethrown as an IllegalStateException wrapping the cause.
    private fun prepareWirelessVoiceStreams(
        streams: List<Map<String, Any?>>,
        shared: ByteArray,
        peerAddress: InetAddress
    ): MutableMap<Int, WirelessVoiceAudioStream> {
        val created = linkedMapOf<Int, WirelessVoiceAudioStream>()
        if (wirelessIapTransport == null) return created
        val selections = WirelessAudioSetupPolicy.validateAll(streams)
        try {
            for (selection in selections) {
                val wireless = selection.voice ?: continue
                val stream = streams.first { (it["type"] as? Number)?.toInt() == selection.type }
                // A missing connection ID gives the salt "DataStream-Salt0".
                val connectionId = stream["streamConnectionID"]?.toUnsignedDecimal() ?: "0"
                val outputKey = CarPlayCrypto.hkdf(
                    shared,
                    "DataStream-Salt$connectionId",
                    "DataStream-Output-Encryption-Key"
                )
                val inputKey = CarPlayCrypto.hkdf(
                    shared,
                    "DataStream-Salt$connectionId",
                    "DataStream-Input-Encryption-Key"
                )
                // The finally wipes both keys even when the constructor throws.
                try {
                    created[selection.type] = WirelessVoiceAudioStream(
                        context = appContext,
                        network = network,
                        type = selection.type,
                        profile = wireless,
                        framesPerPacket = selection.framesPerPacket,
                        outputKey = outputKey,
                        inputKey = inputKey,
                        peer = peerAddress,
                        microphonePort = selection.microphonePort,
                        audioType = selection.audioType
                    )
                } finally {
                    // The derived keys are wiped once the stream holds them.
                    inputKey.fill(0)
                    outputKey.fill(0)
                }
            }
            return created
        } catch (error: Throwable) {
            // Release every stream prepared so far before reporting the failure.
            created.values.forEach { runCatching { it.close() } }
            throw IllegalStateException(
                "Wireless voice codec/transport is unavailable " +
                        "(${error.javaClass.simpleName})",
                error
            )
        }
    }

    // Runs after a response is flushed, and acts only on wireless links when the status is exactly
    // 200. After SETUP, every registered voice stream is told, together with whether RECORD was
    // already acknowledged; after RECORD, the flag is set and every stream is told.
    private fun acknowledgeWirelessVoiceResponse(method: String, status: Int) {
        if (wirelessIapTransport == null || status != 200) return
        when (method) {
            "SETUP" -> wirelessVoiceStreams.values.forEach {
                it.onSetupAcknowledged(wirelessRecordAcknowledged)
            }
            "RECORD" -> {
                // Streams set up after this learn of the RECORD through
                // onSetupAcknowledged.
                wirelessRecordAcknowledged = true
                wirelessVoiceStreams.values.forEach { it.onRecordAcknowledged() }
            }
        }
    }

    // Called from a phone command and from the event channel. When the tunnel is not ready it
    // returns early without setting the flag, so a later request can still complete the handoff.
    internal fun handleWirelessBluetoothDisable(deviceId: String) {
        val transport = wirelessIapTransport ?: return
        // The Bluetooth transport is handed off only once the iAP Wi-Fi tunnel
        // is active, and only once.
        if (!transport.activateTunnel()) {
            AppLog.w("CarPlay deferred Bluetooth handoff because the iAP Wi-Fi tunnel is not ready")
            return
        }
        // compareAndSet lets only the first caller run the callback, even when both callers race.
        if (wirelessBluetoothDisabled.compareAndSet(false, true)) {
            AppLog.i(
                "CarPlay wireless iAP handoff active; closing Bluetooth transport" +
                        if (deviceId.isBlank()) "" else " for $deviceId"
            )
            onBluetoothDisableRequested(deviceId)
        }
    }

    // With no audio streams, the feedback answer is 200 with no body; otherwise it lists each
    // stream's type and sample rate, in no set order.
    private fun buildFeedback(): RtspResponse {
        if (audioFeedback.isEmpty()) return RtspResponse()
        return plistResponse(
            mapOf("streams" to audioFeedback.values.toTypedArray())
        )
    }

    // Tears down only the listed stream types, or the whole session when the body lists none. A
    // body that fails to decode, or that has no numeric types, counts as listing none and so
    // closes the session.
    private fun handleTeardown(request: RtspRequest) {
        val streamTypes = runCatching {
            val body = BinaryPlist.decode(request.body)
            val streams = body["streams"] as? List<Map<String, Any?>>
                ?: (body["streams"] as? Array<*>)?.mapNotNull { it as? Map<String, Any?> }
            streams.orEmpty().mapNotNull { (it["type"] as? Number)?.toInt() }
        }.getOrDefault(emptyList())
        if (streamTypes.isEmpty()) {
            // A TEARDOWN without stream types ends the whole session.
            AppLog.i("CarPlay TEARDOWN session")
            closeSessionResources()
        } else {
            AppLog.i("CarPlay TEARDOWN streams=${streamTypes.joinToString()}")
            streamTypes.forEach(::closeStreamResources)
        }
    }

    // Checks running after adding, so a close() that has already swept the list still has the new
    // resource closed here.
    private fun addSessionResource(resource: Closeable) {
        synchronized(sessionResources) { sessionResources.add(resource) }
        if (!running.get()) closeSessionResources()
    }

    // Both collections are updated under one lock, so a teardown never sees a resource in one and
    // not the other; the running check afterwards closes anything registered after close().
    private fun registerStreamResource(type: Int, resource: Closeable) {
        synchronized(sessionResources) {
            sessionResources.add(resource)
            streamResources.getOrPut(type) { mutableListOf() }.add(resource)
        }
        if (!running.get()) closeSessionResources()
    }

    // The route is tracked in callAudioRoutes and in the stream maps, so either a stream teardown
    // or the end of the connection releases it.
    private fun registerCallAudioRoute(type: Int, audioType: String) {
        val route = CarPlayCallAudioRoute.acquire(appContext, type, audioType)
        callAudioRoutes.add(route)
        registerStreamResource(type, route)
    }

    // Iterates a snapshot, so removals do not disturb the loop; close failures are ignored, and
    // the route is removed either way.
    private fun releaseCallAudioRoutes() {
        callAudioRoutes.toList().forEach { route ->
            runCatching { route.close() }
            callAudioRoutes.remove(route)
        }
    }

    private fun closeStreamResources(type: Int) {
        // Close only this stream type's registrations, newest first.
        wirelessVoiceStreams.remove(type)
        val resources = synchronized(sessionResources) { streamResources.remove(type).orEmpty() }
        resources.asReversed().forEach { resource ->
            runCatching { resource.close() }
            synchronized(sessionResources) { sessionResources.remove(resource) }
            // Removing the resource from callAudioRoutes keeps releaseCallAudioRoutes from closing
            // this route again.
            callAudioRoutes.remove(resource)
        }
        audioFeedback.remove(type)
    }

    private fun plistResponse(value: Map<String, Any>): RtspResponse =
        RtspResponse(
            headers = mapOf("Content-Type" to "application/x-apple-binary-plist"),
            body = BinaryPlist.encode(value)
        )

    // Reads one unencrypted request: headers up to the blank line, then exactly Content-Length
    // body bytes. A missing or non-numeric length means no body; the method is the first token of
    // the request line, and path and protocol default to "" and RTSP/1.0.
    private fun readPlainRequest(input: DataInputStream): RtspRequest {
        val header = readHeaders(input)
        val parsed = parseHeader(header)
        val contentLength = parsed.second["content-length"]?.toIntOrNull() ?: 0
        val body = readBody(input, contentLength)
        return RtspRequest(
            method = parsed.first[0],
            path = parsed.first.getOrElse(1) { "" },
            protocol = parsed.first.getOrElse(2) { "RTSP/1.0" },
            headers = parsed.second,
            body = body
        )
    }

    // The body grows as its bytes arrive instead of being sized up front
    // from the announced length.
    private fun readBody(input: DataInputStream, length: Int): ByteArray {
        // A negative length throws; a length of zero returns an empty array without reading.
        if (length < 0) error("CarPlay RTSP content length is invalid")
        val body = ByteArrayOutputStream(minOf(length, 8192))
        // The read buffer is at most 8192 bytes, so a 20000-byte body takes at least three reads:
        // 8192, 8192 and 3616 bytes.
        val buffer = ByteArray(minOf(length, 8192))
        var remaining = length
        while (remaining > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size, remaining))
            // Reaching the end of the stream before the full body arrives throws EOFException,
            // which the request loop handles as a disconnect.
            if (read < 0) throw EOFException()
            body.write(buffer, 0, read)
            remaining -= read
        }
        return body.toByteArray()
    }

    // Result of one encrypted read: the parsed request, plus the ciphertext and plaintext left
    // over, which the caller passes into the next read.
    private data class EncryptedRead(
        val request: RtspRequest,
        val encryptedRemaining: ByteArray,
        val clearRemaining: ByteArray
    )

    // Decrypts frames until the buffered plaintext holds a complete request. Buffered plaintext is
    // parsed first, so a second request already sitting in the buffer needs no new socket read.
    private fun readEncryptedRequest(
        input: DataInputStream,
        cipher: ControlCipher,
        encryptedInitial: ByteArray,
        clearInitial: ByteArray
    ): EncryptedRead {
        var encrypted = encryptedInitial
        var clear = clearInitial
        while (true) {
            parseBufferedRequest(clear)?.let { parsed ->
                return EncryptedRead(parsed.first, encrypted, parsed.second)
            }
            // Each frame is a little-endian 16-bit length, the block and a 16-byte tag.
            val lengthBytes = ByteArray(2)
            input.readFully(lengthBytes)
            // Example: length bytes 0x10, 0x02 give 0x0210 = 528, so 544 more bytes are read.
            val length = (lengthBytes[0].toInt() and 0xff) or
                ((lengthBytes[1].toInt() and 0xff) shl 8)
            val blockAndTag = ByteArray(length + 16)
            input.readFully(blockAndTag)
            // The whole frame is appended to any leftover ciphertext and handed to decrypt, whose
            // result supplies new plaintext and the ciphertext still left over.
            encrypted += lengthBytes + blockAndTag
            val decrypted = cipher.decrypt(encrypted)
            encrypted = decrypted.remaining
            clear += decrypted.clear
        }
    }

    // Returns null until the bytes hold the whole header block and the whole body; otherwise it
    // returns the request and the bytes after it. Example: Content-Length 10 with only 6 body
    // bytes buffered returns null.
    private fun parseBufferedRequest(bytes: ByteArray): Pair<RtspRequest, ByteArray>? {
        val separator = "\r\n\r\n".toByteArray(Charsets.US_ASCII)
        val headerEnd = indexOf(bytes, separator)
        if (headerEnd < 0) return null
        val headers = bytes.copyOfRange(0, headerEnd)
        val parsedHeader = parseHeader(headers)
        val contentLength = parsedHeader.second["content-length"]?.toIntOrNull() ?: 0
        if (contentLength < 0) error("CarPlay RTSP content length is invalid")
        val bodyStart = headerEnd + separator.size
        if (bytes.size - bodyStart < contentLength) return null
        val requestEnd = bodyStart + contentLength
        val body = bytes.copyOfRange(bodyStart, requestEnd)
        val request = RtspRequest(
            method = parsedHeader.first[0],
            path = parsedHeader.first.getOrElse(1) { "" },
            protocol = parsedHeader.first.getOrElse(2) { "RTSP/1.0" },
            headers = parsedHeader.second,
            body = body
        )
        return request to bytes.copyOfRange(requestEnd, bytes.size)
    }

    // Searches from each start position in turn. When bytes is shorter than needle, the range is
    // empty and the result is -1.
    private fun indexOf(bytes: ByteArray, needle: ByteArray): Int {
        if (needle.isEmpty()) return 0
        for (start in 0..(bytes.size - needle.size)) {
            var matches = true
            for (index in needle.indices) {
                if (bytes[start + index] != needle[index]) {
                    matches = false
                    break
                }
            }
            if (matches) return start
        }
        return -1
    }

    // Reads one byte at a time so nothing past the blank line is consumed, which leaves the body
    // in the stream. matched counts how much of CRLF CRLF the latest bytes have matched, and the
    // result leaves the marker out. More than 131072 bytes without the marker throws.
    private fun readHeaders(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val marker = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())
        var matched = 0
        while (output.size() < MAX_HEADERS) {
            val next = input.read()
            if (next < 0) throw EOFException()
            output.write(next)
            matched = if (next.toByte() == marker[matched]) matched + 1 else 0
            if (matched == marker.size) {
                return output.toByteArray().copyOf(output.size() - marker.size)
            }
        }
        error("CarPlay RTSP headers are too large")
    }

    // Splits the request line on single spaces and each header line at its first colon, so a value
    // may contain colons. Names are trimmed and lowercased, lines with no name are skipped, and a
    // repeated name keeps its last value.
    private fun parseHeader(bytes: ByteArray): Pair<List<String>, Map<String, String>> {
        val lines = String(bytes, Charsets.US_ASCII).split("\r\n")
        val request = lines.first().split(' ')
        val headers = mutableMapOf<String, String>()
        for (line in lines.drop(1)) {
            val separator = line.indexOf(':')
            if (separator <= 0) continue
            headers[line.substring(0, separator).trim().lowercase(Locale.ROOT)] =
                line.substring(separator + 1).trim()
        }
        return request to headers
    }

    // Echoes the request's protocol and any CSeq, adds the response headers, and always adds
    // Content-Length, even when it is 0.
    private fun buildResponse(request: RtspRequest, response: RtspResponse): ByteArray {
        val body = response.body
        val head = buildString {
            append(request.protocol).append(' ').append(response.status).append(' ')
                .append(if (response.status == 200) "OK" else "Bad Request").append("\r\n")
            request.headers["cseq"]?.let { append("CSeq: ").append(it).append("\r\n") }
            response.headers.forEach { (name, value) ->
                append(name).append(": ").append(value).append("\r\n")
            }
            append("Content-Length: ").append(body.size).append("\r\n\r\n")
        }.toByteArray(Charsets.US_ASCII)
        return head + body
    }

    // Releases everything the session registered, newest first, and resets the voice
    // acknowledgement state. The list is copied and cleared under the lock, so resources
    // registered while closing go into the cleared list instead of this snapshot.
    private fun closeSessionResources() {
        wirelessVoiceStreams.clear()
        wirelessRecordAcknowledged = false
        val resources = synchronized(sessionResources) {
            sessionResources.toList().also {
                sessionResources.clear()
                streamResources.clear()
            }
        }
        resources.asReversed().forEach { resource ->
            runCatching { resource.close() }
        }
        audioFeedback.clear()
        // Call audio routes are released after every stream resource is closed.
        releaseCallAudioRoutes()
    }

    // Connection IDs and seeds are unsigned 64-bit values that decode as signed
    // numbers, so negative values are printed as their unsigned form.
    private fun Any.toUnsignedDecimal(): String =
        if (this is Number) {
            // Example: an ID that decoded as -1 prints as 18446744073709551615; values that are
            // not numbers use toString.
            val value = toLong()
            if (value < 0) java.lang.Long.toUnsignedString(value) else value.toString()
        } else {
            toString()
        }

    // Renders SETUP fields for logs without dumping payloads: byte arrays show only their size,
    // strings at most 120 characters, lists, arrays and maps are rendered recursively, and other
    // objects show their class name.
    private fun diagnosticValue(value: Any?): String = when (value) {
        null -> "null"
        is ByteArray -> "bytes(${value.size})"
        is Number, is Boolean -> value.toString()
        is String -> value.take(120)
        is List<*> -> value.joinToString(prefix = "[", postfix = "]") { diagnosticValue(it) }
        is Array<*> -> value.joinToString(prefix = "[", postfix = "]") { diagnosticValue(it) }
        is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") {
            "${it.key}=${diagnosticValue(it.value)}"
        }
        else -> value.javaClass.simpleName
    }

    // A parsed request: header names are lowercased by parseHeader, and body holds exactly
    // Content-Length bytes.
    internal data class RtspRequest(
        val method: String,
        val path: String,
        val protocol: String,
        val headers: Map<String, String>,
        val body: ByteArray
    )

    // Defaults to 200 with no headers and no body; buildResponse adds CSeq and Content-Length.
    internal data class RtspResponse(
        val status: Int = 200,
        val headers: Map<String, String> = emptyMap(),
        val body: ByteArray = ByteArray(0)
    )

    companion object {
        /**
         * The fixed control port that is advertised and listened on.
         */
        private const val CARPLAY_CONTROL_PORT = 7000
        /**
         * Accept timeout in ms; with an interval of 5, waiting is logged about every 5 s.
         */
        private const val ACCEPT_TIMEOUT_MS = 1000
        private const val RTSP_WAIT_LOG_INTERVAL = 5
        /**
         * Wall-clock limit for the first control connection when the wireless wait is off.
         */
        private const val FIRST_CONNECTION_TIMEOUT_MS = 45_000L
        private const val WIRELESS_FIRST_CONNECTION_TIMEOUT_MS = 120_000L
        /**
         * Wall-clock limit per connection for projection to start when no watchdog is used.
         */
        private const val PROJECTION_START_TIMEOUT_MS = 45_000L
        /**
         * Header block limit: 131072 bytes, read before the blank line.
         */
        private const val MAX_HEADERS = 128 * 1024
        // Video latency used when the SETUP request gives none.
        private const val DEFAULT_VIDEO_LATENCY_MS = 25
    }
}
