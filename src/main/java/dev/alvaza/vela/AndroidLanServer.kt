package dev.alvaza.vela

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Direct LAN WebSocket server for viewers on the same network as the phone.
 * Viewers connect to /ws/direct with a token and viewer id; outbound video and
 * control frames are sent over the upgraded WebSocket connection.
 */
class AndroidLanServer(
    private val expectedToken: String,
    private val isViewerApproved: (viewerId: String) -> Boolean,
    private val onViewerAttached: (viewerId: String, endpoint: String) -> Unit,
    private val onViewerDetached: (viewerId: String) -> Unit,
    private val onTextMessage: (viewerId: String, text: String) -> Unit,
    private val onBinaryMessage: (viewerId: String, frame: ByteArray) -> Unit,
) {
    companion object {
        private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

        // Bound inbound WS frame sizes so a hostile peer can't trigger huge allocations.
        private const val MAX_FRAME_BYTES = 6 * 1024 * 1024

        /** Enumerate local IPv4 LAN addresses for the given port, priority-sorted. */
        fun enumerateLocalAddresses(port: Int): List<String> {
            if (port <= 0 || port > 65535) return emptyList()
            val seen = HashSet<String>()
            val candidates = mutableListOf<Pair<String, Int>>() // ip, priority
            try {
                val ifaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
                while (ifaces.hasMoreElements()) {
                    val ni = ifaces.nextElement()
                    val name = (ni.name ?: "").lowercase()
                    if (!ni.isUp || ni.isLoopback) continue
                    if (EXCLUDED_IFACE_PREFIXES.any { name.startsWith(it) }) continue
                    val isWifi = name.startsWith("ap") || name.startsWith("swlan") ||
                        name.startsWith("softap") || name.startsWith("wlan")
                    val isUsbEth = name.startsWith("rndis") || name.startsWith("usb") ||
                        name.startsWith("eth")
                    val addrs = ni.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val a = addrs.nextElement() as? Inet4Address ?: continue
                        if (a.isLoopbackAddress || a.isLinkLocalAddress || a.isAnyLocalAddress) continue
                        val b = a.address
                        if (b.size != 4) continue
                        val b0 = b[0].toInt() and 0xFF
                        val b1 = b[1].toInt() and 0xFF
                        val isRfc1918 = (b0 == 192 && b1 == 168) ||
                            (b0 == 172 && b1 in 16..31) ||
                            b0 == 10
                        if (!isRfc1918) continue
                        // Base priority by address class (192.168 first).
                        var prio = when {
                            b0 == 192 && b1 == 168 -> 10
                            b0 == 172 -> 20
                            else -> 30
                        }
                        // Demote interfaces not recognised as WiFi / USB.
                        if (!isWifi && !isUsbEth) prio += 50
                        val ip = a.hostAddress ?: continue
                        if (seen.add(ip)) candidates += ip to prio
                    }
                }
            } catch (_: Throwable) {}
            candidates.sortWith(compareBy({ it.second }, { it.first }))
            return candidates.take(6).map { (ip, _) -> "$ip:$port" }
        }

        private val EXCLUDED_IFACE_PREFIXES = listOf(
            "rmnet", "ccmni", "tun", "ipsec", "clat", "dummy", "ppp", "sit", "veth",
        )
    }

    @Volatile
    private var serverSocket: ServerSocket? = null

    private val running = AtomicBoolean(false)
    private var acceptThread: Thread? = null
    private val clients = ConcurrentHashMap<String, LanClient>()

    val port: Int get() = serverSocket?.localPort ?: 0

    /** Bind an ephemeral port on all interfaces and start accepting. Returns the port (0 on failure). */
    fun start(): Int {
        if (!running.compareAndSet(false, true)) return port
        val sock = try {
            ServerSocket(0, 16, InetAddress.getByName("0.0.0.0"))
        } catch (_: Throwable) {
            running.set(false)
            return 0
        }
        serverSocket = sock
        val t = Thread({
            while (running.get()) {
                val accepted = try {
                    sock.accept()
                } catch (_: Throwable) {
                    if (!running.get()) break else continue
                }
                Thread({ handleConnection(accepted) }, "VelaLanConn").apply { isDaemon = true }.start()
            }
        }, "VelaLanAccept").apply { isDaemon = true }
        acceptThread = t
        t.start()
        return sock.localPort
    }

    fun localAddresses(): List<String> = enumerateLocalAddresses(port)

    fun hasViewer(viewerId: String): Boolean = clients.containsKey(viewerId)

    fun hasAnyClients(): Boolean = clients.isNotEmpty()

    /**
     * Queues a video packet for the viewer. An essential packet replaces any queued
     * inter-frame; non-essential inter-frames are latest-wins coalesced by the writer.
     * Returns true if queued.
     */
    fun sendVideoTo(viewerId: String, packet: ByteArray, essential: Boolean): Boolean {
        val c = clients[viewerId] ?: return false
        return c.enqueueVideo(packet, essential)
    }

    fun sendTextTo(viewerId: String, text: String): Boolean {
        val c = clients[viewerId] ?: return false
        return c.enqueueControl(1, text.toByteArray(StandardCharsets.UTF_8))
    }

    fun disconnectViewer(viewerId: String) {
        clients.remove(viewerId)?.close()
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        try { serverSocket?.close() } catch (_: Throwable) {}
        serverSocket = null
        val drain = clients.values.toList()
        clients.clear()
        for (c in drain) c.close()
    }

    // ---------------- per-connection handling ----------------

    private fun handleConnection(sock: Socket) {
        var viewerId: String? = null
        var client: LanClient? = null
        try {
            sock.soTimeout = 4000
            sock.tcpNoDelay = true
            try {
                sock.sendBufferSize = 128 * 1024
                sock.receiveBufferSize = 128 * 1024
            } catch (_: Throwable) {}

            val inRaw = sock.getInputStream()
            val inBuf = BufferedInputStream(inRaw, 32 * 1024)
            val out = sock.getOutputStream()

            // ---- HTTP/1.1 upgrade handshake ----
            val requestLine = readHttpLine(inBuf) ?: return
            val rqParts = requestLine.split(' ')
            if (rqParts.size < 2 || !rqParts[0].equals("GET", true)) {
                writeHttpError(out, 400, "Bad Request"); return
            }
            var wsKey = ""
            while (true) {
                val line = readHttpLine(inBuf) ?: return
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) {
                    val k = line.substring(0, colon).trim().lowercase()
                    val v = line.substring(colon + 1).trim()
                    if (k == "sec-websocket-key") wsKey = v
                }
            }
            val path = rqParts[1]
            val qIdx = path.indexOf('?')
            val pathOnly = if (qIdx >= 0) path.substring(0, qIdx) else path
            val q = if (qIdx >= 0) parseQuery(path.substring(qIdx + 1)) else emptyMap()
            val token = q["token"] ?: ""
            viewerId = q["viewer_id"] ?: ""

            val ok = pathOnly == "/ws/direct" &&
                wsKey.isNotEmpty() &&
                viewerId.isNotEmpty() &&
                constantTimeEquals(token, expectedToken) &&
                isViewerApproved(viewerId)
            if (!ok) {
                writeHttpError(out, 403, "Forbidden"); return
            }

            val accept = computeWsAccept(wsKey)
            val resp = StringBuilder()
                .append("HTTP/1.1 101 Switching Protocols\r\n")
                .append("Upgrade: websocket\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Sec-WebSocket-Accept: ").append(accept).append("\r\n\r\n")
                .toString()
            out.write(resp.toByteArray(StandardCharsets.US_ASCII))
            out.flush()

            // Handshake done — no longer time-limiting reads.
            sock.soTimeout = 0

            val c = LanClient(viewerId, sock, out)
            client = c
            val prev = clients.put(viewerId, c)
            prev?.close()
            c.startWriter()

            onViewerAttached(viewerId, sock.remoteSocketAddress?.toString() ?: "")

            // ---- frame read loop (inbound) ----
            readLoop(viewerId, DataInputStream(inBuf), c)
        } catch (_: Throwable) {
            // Connection-level failure; cleanup happens in finally.
        } finally {
            try { client?.close() } catch (_: Throwable) {}
            if (viewerId != null && client != null && clients.remove(viewerId, client)) {
                onViewerDetached(viewerId)
            }
            try { sock.close() } catch (_: Throwable) {}
        }
    }

    private fun readLoop(viewerId: String, dis: DataInputStream, client: LanClient) {
        var fragBuf: ByteArrayOutputStream? = null
        var fragOpcode = 0
        while (running.get() && !client.isClosed) {
            val b0: Int
            val b1: Int
            try {
                b0 = dis.readUnsignedByte()
                b1 = dis.readUnsignedByte()
            } catch (_: EOFException) {
                break
            }
            val fin = (b0 and 0x80) != 0
            val opcode = b0 and 0x0F
            val masked = (b1 and 0x80) != 0
            var len = (b1 and 0x7F).toLong()
            if (len == 126L) {
                len = dis.readUnsignedShort().toLong()
            } else if (len == 127L) {
                len = dis.readLong()
            }
            if (len < 0 || len > MAX_FRAME_BYTES) break
            val maskKey = if (masked) ByteArray(4).also { dis.readFully(it) } else null
            val payload = ByteArray(len.toInt())
            if (payload.isNotEmpty()) {
                dis.readFully(payload)
                if (maskKey != null) {
                    for (i in payload.indices) payload[i] = (payload[i].toInt() xor maskKey[i and 3].toInt()).toByte()
                }
            }

            when (opcode) {
                0x8 -> { // close: the writer sends the reply, then closes the socket, which ends this loop
                    if (client.enqueueControl(0x8, ByteArray(0))) continue
                    break
                }
                0x9 -> { // ping -> pong
                    client.enqueueControl(0xA, payload)
                    continue
                }
                0xA -> continue // pong
            }

            // Reassemble fragmented text / binary messages; other opcodes are ignored.
            if (opcode == 0x0) {
                // continuation of a fragmented message
                if (fragBuf == null) continue
                fragBuf.write(payload)
                if (fin) {
                    val full = fragBuf.toByteArray()
                    fragBuf = null
                    dispatchFrame(viewerId, fragOpcode, full)
                }
            } else if (opcode == 0x1 || opcode == 0x2) {
                if (fin) {
                    dispatchFrame(viewerId, opcode, payload)
                } else {
                    fragOpcode = opcode
                    fragBuf = ByteArrayOutputStream(payload.size * 2)
                    fragBuf.write(payload)
                }
            }
        }
    }

    private fun dispatchFrame(viewerId: String, opcode: Int, frame: ByteArray) {
        when (opcode) {
            1 -> onTextMessage(viewerId, String(frame, StandardCharsets.UTF_8))
            2 -> onBinaryMessage(viewerId, frame)
            else -> {} // ignore other opcodes
        }
    }

    // ---------------- helpers ----------------

    /** Read one LF-terminated line (trailing CR stripped) without consuming beyond it. null = EOF with nothing read. */
    private fun readHttpLine(input: BufferedInputStream): String? {
        val sb = StringBuilder(128)
        while (sb.length < 4096) { // header line cap
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) {
                if (sb.isNotEmpty() && sb[sb.length - 1] == '\r') sb.setLength(sb.length - 1)
                return sb.toString()
            }
            sb.append(b.toChar())
        }
        return sb.toString()
    }

    private fun parseQuery(qs: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (pair in qs.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val k = if (eq >= 0) pair.substring(0, eq) else pair
            val v = if (eq >= 0) pair.substring(eq + 1) else ""
            try {
                out[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
            } catch (_: Throwable) {
                out[k] = v
            }
        }
        return out
    }

    private fun writeHttpError(out: OutputStream, status: Int, msg: String) {
        try {
            val body = "HTTP/1.1 $status $msg\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            out.write(body.toByteArray(StandardCharsets.US_ASCII))
            out.flush()
        } catch (_: Throwable) {}
    }

    private fun computeWsAccept(key: String): String {
        val sha = MessageDigest.getInstance("SHA-1")
        val digest = sha.digest((key + WS_GUID).toByteArray(StandardCharsets.US_ASCII))
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    private fun constantTimeEquals(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var r = 0
        for (i in a.indices) r = r or (a[i].code xor b[i].code)
        return r == 0
    }

    /**
     * One connected viewer. Outbound frames are written by a dedicated writer thread.
     * The video lane is dual-channel (essential newest-wins + latest-wins inter-frame);
     * control frames always go to their own small FIFO queue.
     */
    private class LanClient(
        private val viewerId: String,
        private val socket: Socket,
        private val out: OutputStream,
    ) {
        private val closed = AtomicBoolean(false)
        val isClosed: Boolean get() = closed.get()

        private val lock = Object()
        // Control messages (text + ping/pong/close), small + ordered, never coalesced.
        private val ctrlQueue = ArrayBlockingQueue<Pair<Int, ByteArray>>(64)
        // Video lane: essential and delta are SEPARATE newest-wins slots.
        // Writer always takes essential before delta.
        private var pendingEssential: ByteArray? = null
        private var pendingDelta: ByteArray? = null

        fun startWriter() {
            Thread({ writerLoop() }, "VelaLanWrite-$viewerId").apply {
                isDaemon = true
            }.start()
        }

        /** Enqueue a complete control message. */
        fun enqueueControl(opcode: Int, payload: ByteArray): Boolean {
            if (closed.get()) return false
            val ok = ctrlQueue.offer(opcode to payload)
            synchronized(lock) { lock.notifyAll() }
            return ok
        }

        /**
         * Enqueue a video packet. essential=true replaces any queued essential packet
         * and any queued inter-frame. essential=false is latest-wins and never evicts
         * an essential frame. Returns false only if the client is closed.
         */
        fun enqueueVideo(packet: ByteArray, essential: Boolean): Boolean {
            if (closed.get()) return false
            synchronized(lock) {
                if (essential) {
                    pendingEssential = packet
                    pendingDelta = null // an essential packet obsoletes any queued inter-frame
                } else {
                    pendingDelta = packet // coalesce: newest inter-frame wins
                }
                lock.notifyAll()
            }
            return true
        }

        private fun writerLoop() {
            val hdr = ByteArray(10)
            try {
                while (!closed.get()) {
                    // 1. Control first (always drained before video).
                    var ctrl = ctrlQueue.poll()
                    var video: ByteArray? = null
                    if (ctrl == null) {
                        // 2. Video: essential before delta; wait if nothing is ready.
                        synchronized(lock) {
                            while (!closed.get()) {
                                ctrl = ctrlQueue.poll()
                                if (ctrl != null) break
                                val e = pendingEssential
                                if (e != null) {
                                    pendingEssential = null
                                    video = e
                                    break
                                }
                                val d = pendingDelta
                                if (d != null) {
                                    pendingDelta = null
                                    video = d
                                    break
                                }
                                lock.wait(250)
                            }
                        }
                    }
                    if (closed.get()) break
                    val c = ctrl
                    if (c != null) {
                        writeWsFrame(hdr, c.first, c.second)
                        if (c.first == 0x8) break // close
                    } else {
                        val v = video
                        if (v != null) writeWsFrame(hdr, 2, v)
                    }
                }
            } catch (_: Throwable) {
                // socket dead
            }
            close()
        }

        @Throws(IOException::class)
        private fun writeWsFrame(hdr: ByteArray, opcode: Int, payload: ByteArray) {
            val n = payload.size
            var off = 0
            hdr[off++] = (0x80 or (opcode and 0x0F)).toByte() // FIN | opcode, server frames unmasked
            when {
                n < 126 -> hdr[off++] = n.toByte()
                n <= 0xFFFF -> {
                    hdr[off++] = 126.toByte()
                    hdr[off++] = ((n ushr 8) and 0xFF).toByte()
                    hdr[off++] = (n and 0xFF).toByte()
                }
                else -> {
                    hdr[off++] = 127.toByte()
                    // 8-byte length; an Int size never needs the upper 4 bytes
                    hdr[off++] = 0; hdr[off++] = 0; hdr[off++] = 0; hdr[off++] = 0
                    hdr[off++] = ((n ushr 24) and 0xFF).toByte()
                    hdr[off++] = ((n ushr 16) and 0xFF).toByte()
                    hdr[off++] = ((n ushr 8) and 0xFF).toByte()
                    hdr[off++] = (n and 0xFF).toByte()
                }
            }
            out.write(hdr, 0, off)
            if (n > 0) out.write(payload, 0, n)
            out.flush()
        }

        fun close() {
            if (!closed.compareAndSet(false, true)) return
            synchronized(lock) { lock.notifyAll() }
            try { socket.close() } catch (_: Throwable) {}
        }
    }
}
