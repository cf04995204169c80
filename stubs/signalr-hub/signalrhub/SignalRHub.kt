// Stand-in for the app's SignalR hub (the app's server, which is not here): a small hub on
// 127.0.0.1 built on OkHttp's MockWebServer. It speaks negotiate, the WebSocket transport and the
// JSON hub protocol (handshake, pings, invocations with completions, close), accepts only the bearer
// tokens it was started with, relays each invocation of a method it serves to every connection under
// the same name and arguments and completes it, and completes any other invocation with an error.
// Stopping it closes its connections with an error.
package signalrhub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

/**
 * The first message on each socket counts as the handshake whatever it holds, so protocol and
 * version go unchecked, whereas an ASP.NET Core SignalR server answers an unsupported protocol
 * with a handshake error. It answers each client ping with a ping and sends none of its own,
 * whereas a SignalR server sends keep-alive pings on a timer. Messages of any type other than
 * invocation, ping or close get no answer, unlike a SignalR server, which also handles stream
 * invocations and cancellations.
 */
class SignalRHub(private val acceptedTokens: Set<String>, private val servedMethods: Set<String>) : AutoCloseable {
    private val server = MockWebServer()
    private val connections = CopyOnWriteArrayList<WebSocket>()

    val url: String get() = server.url("/hub").toString()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
                if (token !in acceptedTokens) return MockResponse().setResponseCode(401)
                return when {
                    request.method == "POST" && request.path!!.startsWith("/hub/negotiate") -> negotiate()
                    request.getHeader("Upgrade") == "websocket" -> MockResponse().withWebSocketUpgrade(HubSocket())
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private fun negotiate(): MockResponse {
        val body = JsonObject().apply {
            addProperty("connectionId", UUID.randomUUID().toString())
            addProperty("connectionToken", UUID.randomUUID().toString())
            addProperty("negotiateVersion", 1)
            add("availableTransports", JsonParser.parseString("""[{"transport":"WebSockets","transferFormats":["Text","Binary"]}]"""))
        }
        return MockResponse().setBody(body.toString())
    }

    private inner class HubSocket : WebSocketListener() {
        private var isHandshakeDone = false

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())

        override fun onMessage(webSocket: WebSocket, text: String) {
            for (frame in text.split(RECORD_SEPARATOR).filter { it.isNotEmpty() }) {
                val message = JsonParser.parseString(frame).asJsonObject
                if (!isHandshakeDone) {
                    isHandshakeDone = true
                    connections.add(webSocket)
                    send(webSocket, JsonObject())
                    continue
                }
                when (message.get("type").asInt) {
                    INVOCATION -> invoke(webSocket, message)
                    PING -> send(webSocket, JsonObject().apply { addProperty("type", PING) })
                    CLOSE -> webSocket.close(1000, null)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connections.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connections.remove(webSocket)
        }
    }

    private fun invoke(caller: WebSocket, invocation: JsonObject) {
        val target = invocation.get("target").asString
        val completion = JsonObject().apply {
            addProperty("type", COMPLETION)
            addProperty("invocationId", invocation.get("invocationId")?.asString)
        }
        if (target in servedMethods) {
            val relayed = JsonObject().apply {
                addProperty("type", INVOCATION)
                addProperty("target", target)
                add("arguments", invocation.get("arguments"))
            }
            connections.forEach { send(it, relayed) }
        } else {
            completion.addProperty("error", "Method '$target' is not served by this hub.")
        }
        if (invocation.has("invocationId")) send(caller, completion)
    }

    private fun send(webSocket: WebSocket, message: JsonObject) {
        webSocket.send(message.toString() + RECORD_SEPARATOR)
    }

    override fun close() {
        val closing = JsonObject().apply {
            addProperty("type", CLOSE)
            addProperty("error", "The hub stopped.")
        }
        connections.forEach {
            send(it, closing)
            it.close(1000, null)
        }
        // The clients answer the close before the server goes, so none loses the close message.
        val deadline = System.currentTimeMillis() + 2000
        while (connections.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        server.shutdown()
    }

    private companion object {
        const val RECORD_SEPARATOR = "\u001e"
        const val INVOCATION = 1
        const val COMPLETION = 3
        const val PING = 6
        const val CLOSE = 7
    }
}
