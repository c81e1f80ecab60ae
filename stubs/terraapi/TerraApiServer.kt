// Stands in for the Terra API server that HealthConnect.postDataToTerra posts to: it listens on
// 127.0.0.1 only, answers 400 to a body that is not a JSON object or comes without the dev id
// header, and otherwise keeps the upload in memory and answers 200.
package terraapi

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class TerraApiServer(port: Int = 0) {

    /** One upload as received: the dev id header and the JSON body. */
    data class Upload(val devId: String, val body: JsonObject)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val kept = mutableListOf<Upload>()

    val port get() = server.address.port
    val uploads: List<Upload> get() = synchronized(kept) { kept.toList() }

    init {
        server.createContext("/") { exchange ->
            val devId = exchange.requestHeaders.getFirst("dev-id")
            val body = try {
                JsonParser.parseString(exchange.requestBody.readBytes().decodeToString())
            } catch (e: JsonParseException) {
                null
            }
            val status = if (devId != null && body is JsonObject) {
                synchronized(kept) { kept += Upload(devId, body) }
                200
            } else 400
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}
