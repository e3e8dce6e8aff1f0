// Stand-in for the update server, which can't be had here: it serves the files of one folder on this
// machine, /updates/<channel>/manifest.json and the APKs under /downloads/apk/, as they are.
package stubs

import java.io.File

class UpdateServerStandIn(root: File, port: Int = 443) : StandInHttpsServer(
    "updates.example", port, { exchange ->
        val file = File(root, exchange.requestURI.path.removePrefix("/")).canonicalFile
        if (exchange.requestMethod == "GET" && file.path.startsWith(root.canonicalPath) && file.isFile) {
            reply(exchange, 200, file.readBytes(), "application/octet-stream")
        } else {
            reply(exchange, 404, ByteArray(0))
        }
    }
)
