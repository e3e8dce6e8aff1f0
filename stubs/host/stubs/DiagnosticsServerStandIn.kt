// Stand-in for the diagnostics server, which can't be had here: it takes the fault reports the app
// uploads (POST /api/v1/diagnostics, JSON) and keeps each upload, or answers the error it is told to.
// It listens on this machine only; the test run's hosts file points the server's name here.
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class DiagnosticsServerStandIn(
    port: Int = 443,
    /** The status it answers; a 2xx takes the upload. */
    val answer: AtomicInteger = AtomicInteger(204),
    /** The uploads it took, in order. */
    val uploads: MutableList<JSONObject> = CopyOnWriteArrayList()
) : StandInHttpsServer("diagnostics.example", port, { exchange ->
    val body = exchange.requestBody.readBytes().decodeToString()
    val status = if (exchange.requestMethod == "POST" && exchange.requestURI.path == "/api/v1/diagnostics") answer.get() else 404
    if (status in 200..299) uploads += JSONObject(body)
    reply(exchange, status, if (status in 200..299) ByteArray(0) else """{"error":"unavailable"}""".toByteArray())
})
