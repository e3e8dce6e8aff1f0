/*
 * Connects to an iPhone's Lockdown service over a USB mux, reuses a saved pair record or creates
 * one, starts a session, and then asks Lockdown to start the CarKit or syslog relay service on its
 * own mux port. openCarKit must run first, because it opens the Lockdown connection, sets the
 * channel and stores activePairRecord, which openCarPlayDiagnostics reuses for its TLS. Pair
 * records are kept as one plist file per device in app storage. The host and system ids are kept
 * in shared preferences so they match across runs. Every request goes through one framed plist
 * channel, which startSession may replace with a TLS-wrapped one.
 */
package com.evtavan.headunitrevived.carplay.lockdown

import android.content.Context
import com.evtavan.headunitrevived.carplay.usbmux.UsbMuxHost
import com.evtavan.headunitrevived.carplay.usbmux.UsbMuxTcpConnection
import com.evtavan.headunitrevived.utils.AppLog
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID

internal class LockdownClient(
    context: Context,
    private val mux: UsbMuxHost,
    private val onPairingPrompt: () -> Unit = {}
) : Closeable {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("tm_carplay_host", Context.MODE_PRIVATE)
    // Both ids are read once per instance. The first run generates and stores them.
    private val hostId = stableId("host_id")
    private val systemBuid = stableId("system_buid")
    private var lockdownConnection: UsbMuxTcpConnection? = null
    private var channel: FramedPlistChannel? = null
    // Set only after a session starts in openCarKit and cleared by close. Without it, a
    // diagnostics service that needs SSL returns null.
    private var activePairRecord: Map<String, Any?>? = null

    fun openCarKit(): CarKitChannel {
        connectLockdown()
        val type = request("QueryType")["Type"] as? String
        check(type == "com.apple.mobile.lockdown") { "Unexpected iPhone service: $type" }

        val values = request("GetValue")["Value"] as? Map<*, *>
            ?: error("Lockdown did not return device values")
        val deviceId = values["UniqueDeviceID"] as? String
            ?: values["SerialNumber"] as? String
            ?: error("iPhone did not report a device identifier")

        // The saved record is tried first. If StartSession throws, the Lockdown connection is
        // rebuilt before pairing, so pairing runs on a fresh channel that has not been upgraded to
        // TLS.
        var pairRecord = loadPairRecord(deviceId)
        if (pairRecord != null) {
            try {
                startSession(pairRecord)
            } catch (error: Throwable) {
                AppLog.i("CarPlay saved pairing rejected; pairing again: ${error.message}")
                reconnectLockdown()
                pairRecord = null
            }
        }
        if (pairRecord == null) {
            pairRecord = pair(deviceId, values)
            startSession(pairRecord)
        }
        activePairRecord = pairRecord

        val service = request("StartService", mapOf("Service" to CARKIT_SERVICE))
        // Any non-null Error aborts before Port is read.
        service["Error"]?.let { error -> error("CarKit service rejected: $error") }
        val port = (service["Port"] as? Number)?.toInt()
            ?: error("CarKit service did not return a port")
        val connection = mux.connect(port)
        var input: InputStream = connection.inputStream
        var output: OutputStream = connection.outputStream
        // Only a literal true enables TLS. A missing or other value keeps the raw mux streams.
        val ssl = service["EnableServiceSSL"] == true
        if (ssl) {
            val encrypted = try {
                TlsDuplex.connect(input, output, PairingIdentity.fromRecord(pairRecord))
            } catch (error: Throwable) {
                // The new mux connection is closed when the TLS handshake fails, and the original
                // error is then rethrown.
                runCatching { connection.close() }
                throw error
            }
            input = encrypted.inputStream
            output = encrypted.outputStream
        }
        AppLog.i("CarPlay carkit channel opened: port=$port tls=$ssl")
        // The mux connection is handed over so the caller can close the CarKit link. The Lockdown
        // connection stays open in this client.
        return CarKitChannel(input, output, deviceId, connection)
    }

    // Any exception, including the one request throws when not connected, is logged and becomes
    // null. The early returns inside the lambda also leave the function with null.
    fun openCarPlayDiagnostics(): Closeable? = runCatching {
        // allowError is true, so a service Error is logged here and returns null instead of being
        // thrown.
        val service = request("StartService", mapOf("Service" to SYSLOG_RELAY_SERVICE), allowError = true)
        service["Error"]?.let { error ->
            AppLog.i("CarPlay iPhone diagnostics unavailable: $error")
            return null
        }
        val port = (service["Port"] as? Number)?.toInt() ?: return null
        val connection = mux.connect(port)
        var input: InputStream = connection.inputStream
        if (service["EnableServiceSSL"] == true) {
            // With no stored pair record there is no identity for TLS, so the fresh connection is
            // closed and null is returned.
            val record = activePairRecord ?: run {
                runCatching { connection.close() }
                return null
            }
            input = try {
                TlsDuplex.connect(
                    input,
                    connection.outputStream,
                    PairingIdentity.fromRecord(record)
                ).inputStream
            } catch (error: Throwable) {
                runCatching { connection.close() }
                throw error
            }
        }
        AppLog.i("CarPlay iPhone diagnostics connected: port=$port tls=${service["EnableServiceSSL"] == true}")
        CarPlaySyslogTap(connection, input)
    }.onFailure { error ->
        AppLog.i("CarPlay iPhone diagnostics unavailable: ${error.message}")
    }.getOrNull()

    private fun pair(deviceId: String, values: Map<*, *>): Map<String, Any?> {
        // The key comes from the earlier GetValue map. If it is missing there, a second GetValue
        // asks for that key alone.
        val devicePublicKey = values["DevicePublicKey"] as? ByteArray
            ?: (request("GetValue", mapOf("Key" to "DevicePublicKey"))["Value"] as? ByteArray)
            ?: error("iPhone did not provide its pairing public key")
        val identity = PairingIdentity.generate(devicePublicKey)
        val record = linkedMapOf<String, Any?>(
            "DeviceCertificate" to identity.deviceCertificatePem,
            "HostCertificate" to identity.hostCertificatePem,
            "HostID" to hostId,
            "RootCertificate" to identity.rootCertificatePem,
            "RootPrivateKey" to identity.rootPrivateKeyPem,
            "SystemBUID" to systemBuid
        )
        (values["WiFiAddress"] as? String)?.let { record["WiFiMACAddress"] = it }

        val options = mapOf(
            "HostName" to "Traffic Auto",
            "PairRecord" to record,
            "ProtocolVersion" to "2",
            "PairingOptions" to mapOf("ExtendedPairingErrors" to true)
        )
        // This is called before the first Pair request, so the UI can tell the user to tap Trust.
        onPairingPrompt()
        // With a 120_000 ms limit and a 1 s sleep, the loop makes about 120 attempts. The deadline
        // is checked only after a pending reply, so at least one request is always sent.
        val deadline = System.currentTimeMillis() + PAIR_TIMEOUT_MS
        var response: Map<String, Any?>
        // Poll until the user answers the Trust dialog on the iPhone
        while (true) {
            response = request("Pair", options, allowError = true)
            when (response["Error"]) {
                null -> break
                "PairingDialogResponsePending" -> {
                    if (System.currentTimeMillis() >= deadline) error("Timed out waiting for iPhone Trust approval")
                    Thread.sleep(1_000)
                }
                "UserDeniedPairing" -> error("Pairing was denied on the iPhone")
                else -> error("iPhone pairing failed: ${response["Error"]}")
            }
        }

        // The private key is added after the Pair requests are done, so it is written to disk but
        // never sent to the phone.
        record["HostPrivateKey"] = identity.hostPrivateKeyPem
        response["EscrowBag"]?.let { record["EscrowBag"] = it }
        savePairRecord(deviceId, record)
        AppLog.i("CarPlay paired with iPhone ${deviceId.take(8)}")
        return record
    }

    private fun startSession(record: Map<String, Any?>) {
        val response = request(
            "StartSession",
            mapOf("HostID" to (record["HostID"] ?: hostId), "SystemBUID" to (record["SystemBUID"] ?: systemBuid))
        )
        if (response["EnableSessionSSL"] == true) {
            // connectLockdown has already set the channel. After the upgrade, every later request,
            // StartService included, goes over TLS.
            channel = channel!!.upgradeTls(PairingIdentity.fromRecord(record))
        }
        AppLog.i("CarPlay Lockdown session active; tls=${response["EnableSessionSSL"] == true}")
    }

    private fun request(
        message: String,
        options: Map<String, Any?> = emptyMap(),
        allowError: Boolean = false
    ): Map<String, Any?> {
        // Options are merged after the fixed keys, so an option named Label or Request would
        // replace them.
        val payload = linkedMapOf<String, Any?>("Label" to "Traffic Auto", "Request" to message)
        payload += options
        // A null reply is treated the same way as having no channel.
        val response = checkNotNull(channel) { "Lockdown is not connected" }.sendReceive(payload)
            ?: error("Lockdown is not connected")
        if (!allowError) response["Error"]?.let { error -> error("Lockdown $message failed: $error") }
        return response
    }

    private fun connectLockdown() {
        val connection = mux.connect(LOCKDOWN_PORT)
        lockdownConnection = connection
        channel = FramedPlistChannel(connection.inputStream, connection.outputStream)
    }

    private fun reconnectLockdown() {
        runCatching { lockdownConnection?.close() }
        channel = null
        lockdownConnection = null
        connectLockdown()
        // The QueryType result is ignored, but an Error in the reply still throws, because
        // allowError is false.
        request("QueryType")
    }

    // A stored value always wins. apply() writes in the background, so the generated id is
    // returned right away.
    private fun stableId(key: String): String = preferences.getString(key, null) ?: UUID.randomUUID()
        .toString().uppercase(Locale.ROOT).also { preferences.edit().putString(key, it).apply() }

    private fun recordFile(deviceId: String): File {
        // Characters other than letters, digits, dots and hyphens become underscores, so
        // "ab:cd/ef" maps to "ab_cd_ef.plist".
        val safeId = deviceId.replace(Regex("[^A-Za-z0-9.-]"), "_")
        return File(appContext.filesDir, "carplay-pairing/$safeId.plist")
    }

    private fun loadPairRecord(deviceId: String): Map<String, Any?>? = runCatching {
        // A missing file gives null without a log. A read or decode failure is logged and also
        // gives null, which leads to a new pairing.
        recordFile(deviceId).takeIf(File::isFile)?.let { PlistCodec.decode(it.readBytes()) }
    }.onFailure { AppLog.e("Could not read CarPlay pair record", it) }.getOrNull()

    private fun savePairRecord(deviceId: String, record: Map<String, Any?>) {
        val file = recordFile(deviceId)
        // mkdirs returns false when the directory already exists, so isDirectory accepts that
        // case. check throws only if neither holds.
        file.parentFile?.let { check(it.mkdirs() || it.isDirectory) }
        file.writeBytes(PlistCodec.encode(record))
    }

    // Only the Lockdown connection is closed here. CarKit and diagnostics connections belong to
    // the objects returned for them.
    override fun close() {
        runCatching { lockdownConnection?.close() }
        lockdownConnection = null
        channel = null
        activePairRecord = null
    }

    companion object {
        private const val LOCKDOWN_PORT = 62078
        private const val CARKIT_SERVICE = "com.apple.carkit.service"
        private const val SYSLOG_RELAY_SERVICE = "com.apple.syslog_relay"
        private const val PAIR_TIMEOUT_MS = 120_000L
    }
}
