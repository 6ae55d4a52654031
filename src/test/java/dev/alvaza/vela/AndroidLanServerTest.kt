/*
 * Runs a real AndroidLanServer on the loopback address and talks to it either through the JDK
 * WebSocket client or through raw HTTP upgrade requests. Server callbacks post strings to events,
 * and the client posts what it receives to inbox. The tests wait on these queues with await, so
 * asynchronous delivery is matched by content rather than by timing. Each test gets its own
 * server, started when the test instance is built and stopped after the test.
 */
package dev.alvaza.vela

import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidLanServerTest {
    private val events = LinkedBlockingQueue<String>()
    private val inbox = LinkedBlockingQueue<String>()
    /**
     * Only the token "tok" is accepted, and the approval callback refuses just the viewer id
     * "banned".
     */
    private val server = AndroidLanServer(
        "tok",
        isViewerApproved = { it != "banned" },
        onViewerAttached = { id, endpoint -> events.add("attach $id $endpoint") },
        onViewerDetached = { events.add("detach $it") },
        onTextMessage = { id, text -> events.add("text $id $text") },
        onBinaryMessage = { id, frame -> events.add("bin $id ${frame.toList()}") },
    )
    private val port = server.start()

    @After
    fun stopServer() = server.stop()

    /** A JDK WebSocket client, which checks Sec-WebSocket-Accept; it reports what it receives to [inbox]. */
    private fun connect(): WebSocket {
        val listener = object : WebSocket.Listener {
            val text = StringBuilder()
            val binary = ByteArrayOutputStream()
            override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                text.append(data)
                if (last) inbox.add("text $text").also { text.setLength(0) }
                // The JDK client delivers a further message only after request, so each handler
                // asks for one more. Without it, the listener would stop after its first delivery.
                ws.request(1)
                return null
            }
            override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
                binary.write(ByteArray(data.remaining()).also { data.get(it) })
                if (last) inbox.add("bin ${binary.toByteArray().toList()}").also { binary.reset() }
                ws.request(1)
                return null
            }
            override fun onPong(ws: WebSocket, message: ByteBuffer): CompletionStage<*>? {
                inbox.add("pong ${StandardCharsets.UTF_8.decode(message)}")
                ws.request(1)
                return null
            }
            // Both a close and an error post "gone", so the disconnect test passes whichever way
            // the client sees the socket end.
            override fun onClose(ws: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? =
                null.also { inbox.add("gone") }
            override fun onError(ws: WebSocket, error: Throwable) { inbox.add("gone") }
        }
        return HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:$port/ws/direct?token=tok&viewer_id=v1"), listener).get(10, TimeUnit.SECONDS)
    }

    /** Sends a raw upgrade request and returns the status line of the answer. */
    private fun statusOf(method: String, target: String): String = Socket("127.0.0.1", port).use { s ->
        s.getOutputStream().write(("$method $target HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
        // Only the first line of the answer is read, and use closes the socket afterwards.
        s.getInputStream().bufferedReader().readLine()
    }

    @Test
    fun viewerConnectsExchangesMessagesAndDetaches() {
        assertTrue(port > 0)
        val ws = connect()
        assertTrue(events.await("attach").matches(Regex("attach v1 /127\\.0\\.0\\.1:\\d+")))
        assertTrue(server.hasViewer("v1"))

        assertTrue(server.sendTextTo("v1", "hello"))
        assertEquals("text hello", inbox.await("text"))
        assertTrue(server.sendVideoTo("v1", byteArrayOf(3, 1, 2), essential = true))
        assertEquals("bin [3, 1, 2]", inbox.await("video"))

        ws.sendText("hi", true).get(5, TimeUnit.SECONDS)
        assertEquals("text v1 hi", events.await("text from viewer"))
        // These five bytes have the frame-ack layout that VelaProtocolTest decodes, yet the server
        // hands them to onBinaryMessage as they came.
        ws.sendBinary(ByteBuffer.wrap(byteArrayOf(6, 7, 0, 0, 0)), true).get(5, TimeUnit.SECONDS)
        assertEquals("bin v1 [6, 7, 0, 0, 0]", events.await("binary from viewer"))

        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS)
        assertEquals("detach v1", events.await("detach"))
        assertFalse(server.hasViewer("v1"))
        // After the detach, sends to the removed id return false rather than throwing.
        assertFalse(server.sendTextTo("v1", "late"))
    }

    @Test
    fun refusesBadUpgrades() {
        // A wrong token, a banned viewer, a missing viewer_id and a path other than /ws/direct all
        // give 403, while POST gives 400. None of them reaches a callback.
        assertEquals("HTTP/1.1 403 Forbidden", statusOf("GET", "/ws/direct?token=wrong&viewer_id=v1"))
        assertEquals("HTTP/1.1 403 Forbidden", statusOf("GET", "/ws/direct?token=tok&viewer_id=banned"))
        assertEquals("HTTP/1.1 403 Forbidden", statusOf("GET", "/ws/direct?token=tok"))
        assertEquals("HTTP/1.1 403 Forbidden", statusOf("GET", "/ws/other?token=tok&viewer_id=v1"))
        assertEquals("HTTP/1.1 400 Bad Request", statusOf("POST", "/ws/direct?token=tok&viewer_id=v1"))
        assertTrue(events.isEmpty())
    }

    @Test
    fun answersPingsJoinsFragmentsAndDisconnects() {
        val ws = connect()
        events.await("attach")
        ws.sendPing(ByteBuffer.wrap("p1".toByteArray())).get(5, TimeUnit.SECONDS)
        assertEquals("pong p1", inbox.await("pong"))

        // A text message split over two frames reaches onTextMessage once, joined.
        ws.sendText("frag", false).get(5, TimeUnit.SECONDS)
        ws.sendText("mented", true).get(5, TimeUnit.SECONDS)
        assertEquals("text v1 fragmented", events.await("joined text"))

        server.disconnectViewer("v1")
        // A disconnect started by the server ends the client's socket.
        assertEquals("gone", inbox.await("client closed"))
        assertFalse(server.hasViewer("v1"))
    }

    @Test
    fun listsOnlyPrivateIpv4Addresses() {
        // Out-of-range ports, here 0 and 65536, give an empty list rather than an exception.
        assertEquals(emptyList<String>(), AndroidLanServer.enumerateLocalAddresses(0))
        assertEquals(emptyList<String>(), AndroidLanServer.enumerateLocalAddresses(65536))
        val listed = server.localAddresses()
        assertTrue(listed.size <= 6)
        val privateIpv4 = Regex("(10\\.\\d+|172\\.(1[6-9]|2\\d|3[01])|192\\.168)\\.\\d+\\.\\d+:$port")
        for (entry in listed) assertTrue(entry, entry.matches(privateIpv4))
    }
}
