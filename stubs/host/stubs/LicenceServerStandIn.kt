// Stand-in for the licence server authorization-server.example, which can't be had here: it refuses
// every request with HTTP 403 {"error":"device_not_registered"}, so no unit is ever activated. It
// listens on this machine only; the test run's hosts file points the server's name here.
package stubs

import java.util.concurrent.CopyOnWriteArrayList

class LicenceServerStandIn(port: Int = 443) : StandInHttpsServer(
    "authorization-server.example", port, { exchange ->
        requests += exchange.requestURI.path
        exchange.requestBody.readBytes()
        reply(exchange, 403, """{"error":"device_not_registered"}""".toByteArray())
    }
) {
    companion object {
        /** The paths asked for, in order. */
        val requests = CopyOnWriteArrayList<String>()
    }
}
