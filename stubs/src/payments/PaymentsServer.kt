/*
 * Stands in for the payments server that validates a purchase (the maker's server is absent): an
 * HTTP server on the loopback address and a free port. It answers each POST from its body: valid
 * when the product id, transaction id and purchase token are there, else invalid, naming what is
 * missing. It keeps each body it got, in order.
 */
package payments

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class PaymentsServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val received = CopyOnWriteArrayList<JSONObject>()

    /** The base URL; the SDK stand-in's "mrgs.host" setting takes it. */
    val url: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = JSONObject(exchange.requestBody.bufferedReader().readText())
            received.add(body)
            val fields = mapOf(
                "productId" to body.optJSONObject("productParams")?.optString("productId"),
                "transactionId" to body.optString("transactionId"),
                "purchaseToken" to body.optString("purchaseToken")
            )
            val missing = fields.filterValues { it.isNullOrEmpty() }.keys
            val answer = JSONObject()
                .put("valid", missing.isEmpty())
                .put("message", if (missing.isEmpty()) "purchase is valid" else "missing: " + missing.joinToString())
                .toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
