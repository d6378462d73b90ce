// Stand-in for the Cobra-webX site: its bridge API over HTTPS on localhost, for the sales of a JSON file {ticket: {receipt, credentials}}.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class CobraSite(file: File, port: Int = 0) {
    val sales = JSONObject(file.readText())
    val received = mutableListOf<JSONObject>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "https://localhost:${server.address.port}"

    init {
        sales.keys().forEach { sales.getJSONObject(it).put("status", "pending") }
        // The build's key store, which the app's JVM trusts
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        server.createContext("/api/bridge/payments/", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val ticket = exchange.requestURI.path.split("/")[4]
        val sale = sales.optJSONObject(ticket)
        val status = sale?.getString("status")
        val (code, body) = when {
            sale == null -> 404 to JSONObject().put("detail", "Продажа не найдена")
            exchange.requestMethod == "GET" -> 200 to sale
            else -> {
                val result = JSONObject(exchange.requestBody.reader().readText())
                received += result
                if (status != "pending") {
                    409 to JSONObject().put("detail", "Продажа уже обработана: $status")
                } else {
                    sale.put("result", result).put("status", if (result.getBoolean("success")) "paid" else "failed")
                    println("Cobra-webX записал $ticket: ${sale["status"]} $result")
                    200 to JSONObject().put("status", sale["status"])
                }
            }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
