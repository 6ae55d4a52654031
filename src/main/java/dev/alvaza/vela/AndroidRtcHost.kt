/*
 * Manages one WebRTC peer connection per viewer on the sending side. The native factory is
 * initialized once per process, and each startPeer replaces any existing peer for that id, creates
 * three data channels and sends an offer through sendSignal. Answers and remote ICE candidates
 * come back through handleAnswer and addIceCandidate, and candidates that arrive before the answer
 * is applied are queued per peer. A peer becomes ready only when both its video and control
 * channels are open; its mouse and control input is decoded into the callbacks, and sendVideoTo
 * and sendControlTextTo push data out. Closing removes the peer, fires onPeerClosed if it was
 * ready and passes native disposal to one background thread, which stop() shuts down after queuing
 * disposal of the factory.
 */
package dev.alvaza.vela

import android.content.Context
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.webrtc.PeerConnectionFactory

/**
 * Sender-side WebRTC host that streams video to viewers and exchanges mouse
 * and control messages with them over data channels.
 */
class AndroidRtcHost(
    context: Context,
    private val sendSignal: (JSONObject) -> Unit,
    private val onPeerReady: (viewerId: String, route: String) -> Unit,
    private val onPeerClosed: (viewerId: String) -> Unit,
    private val onFrameAck: (viewerId: String, frameSeq: Int) -> Unit,
    private val onMouseMove: (viewerId: String, nx: Double, ny: Double) -> Unit,
    private val onControlText: (viewerId: String, text: String) -> Unit
) {
    /**
     * One viewer's connection. It is an inner class so it can reach the host's callbacks, peers
     * map and disposer. The fields remoteDescSet, pendingCandidates, the open flags and
     * lastMouseSeq are guarded by lock. writeLock serializes video sends with disposal of the
     * native channels.
     */
    inner class RtcViewerPeer(
        val viewerId: String,
        private val pcf: PeerConnectionFactory
    ) {
        private var pc: org.webrtc.PeerConnection? = null
        private var videoDC: org.webrtc.DataChannel? = null
        private var mouseDC: org.webrtc.DataChannel? = null
        private var controlDC: org.webrtc.DataChannel? = null
        /**
         * Remote candidates received before the answer is applied; addRemoteCandidate caps this at
         * 64 and drops any beyond that.
         */
        private val pendingCandidates = ArrayList<org.webrtc.IceCandidate>(16)
        private val lock = Any()
        private var remoteDescSet = false
        /**
         * Latest accepted mouse sequence; whether a new one is accepted is decided by
         * VelaProtocol.isNewerMouseSeq against this value.
         */
        private var lastMouseSeq = 0
        /**
         * Stays "P2P-UDP" until a selected candidate pair is reported. It is volatile because
         * observer callbacks write it while other threads read it through route().
         */
        @Volatile private var currentRoute = "P2P-UDP"
        /**
         * ready goes true at most once, through checkReady; closed is one-way. isReady requires
         * ready to be set and closed to be clear.
         */
        private val ready = AtomicBoolean(false)
        private val closed = AtomicBoolean(false)
        private val writeLock = Any()

        // Control readiness flags for single combined onPeerReady fire.
        private var videoOpen = false
        /**
         * Set under lock by the control channel's OPEN callback; checkReady needs this and
         * videoOpen both true.
         */
        private var controlOpen = false

        fun isReady(): Boolean = ready.get() && !closed.get()
        fun route(): String = currentRoute

        /**
         * Returns false if the peer connection or any data channel cannot be created, and
         * startPeer then closes the peer. On true, the offer is still being created
         * asynchronously, and its failure paths call close() later.
         */
        fun start(): Boolean {
            val iceServers = listOf(
                org.webrtc.PeerConnection.IceServer
                    .builder(STUN_URLS)
                    .createIceServer()
            )
            // TCP candidates are disabled and gathering is continual, so candidates found after a
            // network change are still signaled through onIceCandidate.
            val rtcCfg = org.webrtc.PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = org.webrtc.PeerConnection.SdpSemantics.UNIFIED_PLAN
                tcpCandidatePolicy = org.webrtc.PeerConnection.TcpCandidatePolicy.DISABLED
                continualGatheringPolicy = org.webrtc.PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                iceCandidatePoolSize = 2
                enableDscp = true
                iceConnectionReceivingTimeout = 3500
                iceBackupCandidatePairPingInterval = 1500
            }
            val peerConn = pcf.createPeerConnection(rtcCfg, object : org.webrtc.PeerConnection.Observer {
                override fun onIceCandidate(cand: org.webrtc.IceCandidate?) {
                    cand ?: return
                    if (closed.get()) return
                    val payload = JSONObject().apply {
                        put("candidate", cand.sdp)
                        // A null sdpMid is sent as "0", the same default addIceCandidate uses when
                        // a viewer omits it.
                        put("sdpMid", cand.sdpMid ?: "0")
                        put("sdpMLineIndex", cand.sdpMLineIndex)
                    }
                    sendSignal(JSONObject().apply {
                        put("type", "rtc_candidate")
                        put("viewer_id", viewerId)
                        put("candidate", payload)
                    })
                }

                override fun onSelectedCandidatePairChanged(event: org.webrtc.CandidatePairChangeEvent?) {
                    event ?: return
                    if (closed.get()) return
                    val local = event.local
                    val remote = event.remote
                    val r = if (isPrivateOrHostCandidate(local?.sdp)) {
                        if (isPrivateOrHostCandidate(remote?.sdp)) "P2P-LAN" else "P2P-UDP"
                    } else {
                        "P2P-UDP"
                    }
                    val old = currentRoute
                    currentRoute = r
                    // After readiness, a route change re-fires onPeerReady with the new route.
                    // Before readiness the route is only stored, and checkReady reports it.
                    if (ready.get() && old != r) {
                        onPeerReady(viewerId, r)
                    }
                }

                override fun onIceConnectionChange(state: org.webrtc.PeerConnection.IceConnectionState?) {
                    // ICE failure or close and peer-connection failure or close all lead to
                    // close(); repeated calls return early on the closed flag.
                    if (state == org.webrtc.PeerConnection.IceConnectionState.FAILED ||
                        state == org.webrtc.PeerConnection.IceConnectionState.CLOSED) {
                        close()
                    }
                }

                override fun onConnectionChange(newState: org.webrtc.PeerConnection.PeerConnectionState?) {
                    if (newState == org.webrtc.PeerConnection.PeerConnectionState.FAILED ||
                        newState == org.webrtc.PeerConnection.PeerConnectionState.CLOSED) {
                        close()
                    }
                }

                // Channels the viewer opens and any incoming media are ignored; only the three
                // channels created here are used.
                override fun onDataChannel(dc: org.webrtc.DataChannel?) {}
                override fun onAddStream(stream: org.webrtc.MediaStream?) {}
                override fun onAddTrack(receiver: org.webrtc.RtpReceiver?, streams: Array<out org.webrtc.MediaStream>?) {}
                override fun onIceCandidatesRemoved(candidates: Array<out org.webrtc.IceCandidate>?) {}
                override fun onIceGatheringChange(state: org.webrtc.PeerConnection.IceGatheringState?) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onSignalingChange(state: org.webrtc.PeerConnection.SignalingState?) {}
                override fun onRemoveStream(stream: org.webrtc.MediaStream?) {}
                override fun onRenegotiationNeeded() {}
            }) ?: return false
            pc = peerConn

            // Create all 3 data channels BEFORE creating the offer so they are
            // included in the SDP.
            val videoInit = org.webrtc.DataChannel.Init().apply {
                // The video channel is ordered and reliable, so fragments arrive complete and in
                // sequence.
                ordered = true
            }
            val videoChannel = peerConn.createDataChannel("video", videoInit)
            val mouseInit = org.webrtc.DataChannel.Init().apply {
                // Mouse moves are unordered with no retransmits, so a lost move is dropped rather
                // than delaying newer ones; stale ones are filtered by sequence in
                // handleMouseBytes.
                ordered = false
                maxRetransmits = 0
            }
            val mouseChannel = peerConn.createDataChannel("mouse", mouseInit)
            val controlInit = org.webrtc.DataChannel.Init().apply {
                ordered = true
            }
            val controlChannel = peerConn.createDataChannel("control", controlInit)

            // The return happens before the channels are stored, so close() from startPeer only
            // sees the peer connection.
            if (videoChannel == null || mouseChannel == null || controlChannel == null) {
                return false
            }

            videoDC = videoChannel
            mouseDC = mouseChannel
            controlDC = controlChannel

            // On the video channel only state changes matter; inbound messages are ignored. A
            // CLOSED video or control channel tears down the whole peer, while the mouse channel's
            // state is not watched.
            videoChannel.registerObserver(object : org.webrtc.DataChannel.Observer {
                override fun onStateChange() {
                    val s = videoChannel.state()
                    if (s == org.webrtc.DataChannel.State.OPEN) {
                        // The flag is set under lock, but checkReady runs outside it because it
                        // may call onPeerReady.
                        synchronized(lock) { videoOpen = true }
                        checkReady()
                    } else if (s == org.webrtc.DataChannel.State.CLOSED) {
                        close()
                    }
                }

                override fun onBufferedAmountChange(previousAmount: Long) {}

                override fun onMessage(buffer: org.webrtc.DataChannel.Buffer?) {}
            })
            mouseChannel.registerObserver(object : org.webrtc.DataChannel.Observer {
                override fun onMessage(buffer: org.webrtc.DataChannel.Buffer?) {
                    buffer ?: return
                    if (closed.get()) return
                    // The bytes are copied out first, so handlers never hold the library's buffer
                    // after the callback.
                    handleMouseBytes(readBuffer(buffer.data))
                }
                override fun onStateChange() {}
                override fun onBufferedAmountChange(previousAmount: Long) {}
            })
            controlChannel.registerObserver(object : org.webrtc.DataChannel.Observer {
                override fun onMessage(buffer: org.webrtc.DataChannel.Buffer?) {
                    buffer ?: return
                    if (closed.get()) return
                    val bytes = readBuffer(buffer.data)
                    // The binary flag picks the path: binary frames carry opcode-prefixed
                    // messages, and text is decoded as UTF-8.
                    if (buffer.binary) {
                        handleControlBinary(bytes)
                    } else {
                        handleControlText(String(bytes, StandardCharsets.UTF_8))
                    }
                }
                override fun onStateChange() {
                    val s = controlChannel.state()
                    if (s == org.webrtc.DataChannel.State.OPEN) {
                        synchronized(lock) { controlOpen = true }
                        checkReady()
                    } else if (s == org.webrtc.DataChannel.State.CLOSED) {
                        close()
                    }
                }
                override fun onBufferedAmountChange(previousAmount: Long) {}
            })

            // The steps run in order: create offer, then setLocalDescription, then send rtc_offer
            // only after the local description is set. Any create or set failure closes the peer,
            // and the closed checks stop signaling after a close.
            peerConn.createOffer(object : org.webrtc.SdpObserver {
                override fun onCreateSuccess(desc: org.webrtc.SessionDescription?) {
                    desc ?: return
                    if (closed.get()) return
                    peerConn.setLocalDescription(object : org.webrtc.SdpObserver {
                        override fun onCreateSuccess(p0: org.webrtc.SessionDescription?) {}
                        override fun onSetSuccess() {
                            if (closed.get()) return
                            val msg = JSONObject().apply {
                                put("type", "rtc_offer")
                                put("viewer_id", viewerId)
                                put("sdp", desc.description)
                            }
                            sendSignal(msg)
                        }
                        override fun onCreateFailure(err: String?) { close() }
                        override fun onSetFailure(err: String?) { close() }
                    }, desc)
                }
                override fun onCreateFailure(err: String?) { close() }
                override fun onSetSuccess() {}
                override fun onSetFailure(err: String?) { close() }
            }, org.webrtc.MediaConstraints())
            return true
        }

        /**
         * Both channel callbacks may race into this method; the compareAndSet makes onPeerReady
         * fire once for readiness, whichever channel opens last.
         */
        private fun checkReady() {
            if (closed.get()) return
            val bothOpen = synchronized(lock) { videoOpen && controlOpen }
            if (!bothOpen) return
            if (ready.compareAndSet(false, true)) {
                onPeerReady(viewerId, currentRoute)
            }
        }

        /**
         * On success, remoteDescSet is marked and queued candidates are flushed. A set failure
         * closes the peer, and a null peer connection (already closed) makes this a no-op.
         */
        fun handleAnswer(sdp: String) {
            if (closed.get()) return
            val peerConn = pc ?: return
            val desc = org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, sdp)
            peerConn.setRemoteDescription(object : org.webrtc.SdpObserver {
                override fun onCreateSuccess(p0: org.webrtc.SessionDescription?) {}
                override fun onSetSuccess() {
                    val pendingNow: List<org.webrtc.IceCandidate>
                    // The copy and clear happen under lock and the adds outside it. A concurrent
                    // addRemoteCandidate either queued before the flag was set, so it is drained
                    // here, or sees the flag and adds directly.
                    synchronized(lock) {
                        remoteDescSet = true
                        pendingNow = ArrayList(pendingCandidates)
                        pendingCandidates.clear()
                    }
                    for (p in pendingNow) {
                        // A candidate the connection rejects is skipped without affecting the
                        // rest.
                        try { peerConn.addIceCandidate(p) } catch (_: Throwable) {}
                    }
                }
                override fun onCreateFailure(err: String?) {}
                override fun onSetFailure(err: String?) { close() }
            }, desc)
        }

        fun addRemoteCandidate(cand: org.webrtc.IceCandidate) {
            if (closed.get()) return
            val peerConn = pc ?: return
            synchronized(lock) {
                // Before the answer is set, candidates are queued instead of added. For example,
                // the 65th early candidate is silently dropped.
                if (!remoteDescSet) {
                    if (pendingCandidates.size < 64) {
                        pendingCandidates.add(cand)
                    }
                    return
                }
            }
            // After the remote description is set, candidates go straight to the connection and
            // errors are ignored.
            try { peerConn.addIceCandidate(cand) } catch (_: Throwable) {}
        }

        fun handleMouseBytes(bytes: ByteArray) {
            // Undecodable bytes are ignored. Moves without a sequence are always forwarded, and
            // moves with one are dropped unless they are newer than lastMouseSeq.
            val move = VelaProtocol.decodeBinaryMouseMove(bytes) ?: return
            if (move.seq != null) {
                synchronized(lock) {
                    // Returning from inside synchronized releases the lock, so a stale move simply
                    // ends here.
                    if (!VelaProtocol.isNewerMouseSeq(move.seq, lastMouseSeq)) return
                    lastMouseSeq = move.seq
                }
            }
            // The callback runs outside the lock, so a slow listener does not block sequence
            // checks on other threads.
            onMouseMove(viewerId, move.nx, move.ny)
        }

        fun handleControlBinary(bytes: ByteArray) {
            if (bytes.isEmpty()) return
            // First byte selects the message: frame ack or mouse move
            when (bytes[0]) {
                // Bytes starting with any other opcode are ignored; mouse moves on this channel
                // share handleMouseBytes and its sequence filter.
                VelaProtocol.BIN_OP_FRAME_ACK -> VelaProtocol.decodeFrameAck(bytes)?.let { onFrameAck(viewerId, it) }
                VelaProtocol.BIN_OP_MOUSE_MOVE -> handleMouseBytes(bytes)
            }
        }

        fun handleControlText(txt: String) {
            // A JSON ping gets a pong that echoes its ts, or the current time if ts is missing,
            // and is not forwarded. Any other text, including invalid JSON, goes to onControlText
            // unchanged.
            try {
                val obj = JSONObject(txt)
                if (obj.optString("type") == "ping") {
                    sendControlText(JSONObject().apply {
                        put("type", "pong")
                        put("ts", obj.optLong("ts", System.currentTimeMillis()))
                        put("viewer_id", viewerId)
                    }.toString())
                    return
                }
            } catch (_: Throwable) {}
            onControlText(viewerId, txt)
        }

        /**
         * Send a video packet as fragmented binary frames.
         * @return 1 = sent OK, 0 = dropped (backpressure for non-essential), -1 = channel dead
         */
        fun sendVideo(packet: ByteArray, frameSeq: Int, essential: Boolean): Int {
            // The backpressure check runs before fragmenting. With MAX_VIDEO_BUFFERED_BYTES at
            // 98304, a non-essential packet sent while 100000 bytes are buffered returns 0, while
            // an essential one is still sent.
            if (!isReady()) return -1
            val dc = videoDC ?: return -1
            if (dc.state() != org.webrtc.DataChannel.State.OPEN) return -1
            if (!essential && dc.bufferedAmount() > MAX_VIDEO_BUFFERED_BYTES) return 0
            val frags = VelaProtocol.fragmentVideoPacket(packet, frameSeq)
            synchronized(writeLock) {
                // The state is re-checked under writeLock because close may have run since the
                // first check. Disposal takes the same lock, so the channel is not disposed
                // mid-loop.
                if (closed.get() || dc.state() != org.webrtc.DataChannel.State.OPEN) return -1
                for (frag in frags) {
                    if (!dc.send(org.webrtc.DataChannel.Buffer(ByteBuffer.wrap(frag), true))) {
                        // If any fragment send fails, the whole peer is closed and -1 is returned;
                        // fragments already sent are not withdrawn.
                        close()
                        return -1
                    }
                }
            }
            return 1
        }

        /**
         * Unlike sendVideo, this takes no writeLock and a failed send only returns false without
         * closing the peer. It also returns false before readiness, so a ping answered then gets
         * no pong.
         */
        fun sendControlText(text: String): Boolean {
            if (!isReady()) return false
            val dc = controlDC ?: return false
            if (dc.state() != org.webrtc.DataChannel.State.OPEN) return false
            val bytes = text.toByteArray(StandardCharsets.UTF_8)
            return try {
                dc.send(org.webrtc.DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
            } catch (_: Throwable) {
                false
            }
        }

        private fun readBuffer(bb: ByteBuffer): ByteArray {
            // slice() leaves the caller's buffer position unchanged; the copy covers the bytes
            // from the current position to the limit.
            val dup = bb.slice()
            val out = ByteArray(dup.remaining())
            dup.get(out)
            return out
        }

        fun close() {
            // Only the first call proceeds. getAndSet clears readiness atomically, so onPeerClosed
            // fires only for a peer that had become ready.
            if (!closed.compareAndSet(false, true)) return
            val wasReady = ready.getAndSet(false)
            // The two-argument remove only removes this instance, so a replacement peer already
            // mapped under the same id stays in place.
            peers.remove(viewerId, this)
            // The channels and connection are captured before the fields are nulled, because the
            // disposer task needs them after this method returns.
            val channels = listOfNotNull(videoDC, mouseDC, controlDC)
            val oldPc = pc
            try {
                videoDC?.unregisterObserver()
                videoDC?.close()
            } catch (_: Throwable) {}
            try {
                mouseDC?.unregisterObserver()
                mouseDC?.close()
            } catch (_: Throwable) {}
            try {
                controlDC?.unregisterObserver()
                controlDC?.close()
            } catch (_: Throwable) {}
            try { pc?.close() } catch (_: Throwable) {}
            videoDC = null
            mouseDC = null
            controlDC = null
            pc = null
            // close() often runs inside the peer's own observer callbacks, where disposing is unsafe,
            // so the native objects are freed on the disposer thread, after any send in progress.
            // A close that races stop() finds the disposer shut down and leaves them undisposed.
            try {
                disposer.execute {
                    synchronized(writeLock) { for (dc in channels) try { dc.dispose() } catch (_: Throwable) {} }
                    try { oldPc?.dispose() } catch (_: Throwable) {}
                }
            } catch (_: RejectedExecutionException) {}
            // onPeerClosed is called last, after the channels and connection are closed and the
            // fields cleared.
            if (wasReady) {
                onPeerClosed(viewerId)
            }
        }
    }

    companion object {
        private val factoryInitLock = Any()
        /**
         * Double-checked with factoryInitLock, so initialize runs at most once per process when it
         * succeeds.
         */
        @Volatile private var factoryInitialized = false

        private val STUN_URLS = listOf(
            "stun:stun.cloudflare.com:3478",
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
            "stun:stun.nextcloud.com:443"
        )
        /**
         * 96 KiB, which is 98304 bytes of queued data on the video channel; above this,
         * non-essential packets are dropped.
         */
        private const val MAX_VIDEO_BUFFERED_BYTES = 96L * 1024L

        /**
         * A failed initialize leaves the flag false, so the next host construction retries it. The
         * caller treats false as no factory.
         */
        private fun ensureInitialized(appCtx: Context): Boolean {
            if (factoryInitialized) return true
            synchronized(factoryInitLock) {
                if (factoryInitialized) return true
                return try {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions.builder(appCtx)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions()
                    )
                    factoryInitialized = true
                    true
                } catch (_: Throwable) {
                    false
                }
            }
        }

        fun isPrivateOrHostCandidate(sdp: String?): Boolean {
            if (sdp.isNullOrBlank()) return false
            if (sdp.contains(" typ host")) return true
            val parts = sdp.split(' ')
            if (parts.size >= 5) {
                val addr = parts[4]
                if (addr.startsWith("192.168.") || addr.startsWith("10.") || addr.startsWith("127.")) return true
                // RFC 1918 172.16.0.0/12 (172.16 through 172.31)
                if (addr.startsWith("172.")) {
                    // A second octet that is missing or not numeric becomes 0, which is outside
                    // 16..31.
                    val second = addr.split('.').getOrNull(1)?.toIntOrNull() ?: 0
                    if (second in 16..31) return true
                }
            }
            return false
        }
    }

    private val appContext: Context = context.applicationContext
    /**
     * The map holds the current peer per viewer id; peers remove themselves on close, and every
     * lookup in the public methods goes through it.
     */
    private val peers = ConcurrentHashMap<String, RtcViewerPeer>()
    private val stopped = AtomicBoolean(false)
    private var factory: PeerConnectionFactory? = null
    /**
     * A single thread runs disposals in submission order; stop relies on this to dispose the
     * factory after the peers.
     */
    private val disposer = Executors.newSingleThreadExecutor()

    /**
     * If initialization or factory creation fails, factory stays null, so isAvailable is false and
     * startPeer does nothing.
     */
    init {
        if (ensureInitialized(appContext)) {
            factory = try {
                PeerConnectionFactory.builder()
                    .setOptions(PeerConnectionFactory.Options())
                    .createPeerConnectionFactory()
            } catch (_: Throwable) {
                null
            }
        }
    }

    val isAvailable: Boolean get() = factory != null && !stopped.get()

    /**
     * Empty ids and calls after stop are ignored. An existing peer for the id is closed first,
     * which fires onPeerClosed if it was ready.
     */
    fun startPeer(viewerId: String) {
        val f = factory ?: return
        if (stopped.get() || viewerId.isEmpty()) return
        closePeer(viewerId)
        val peer = RtcViewerPeer(viewerId, f)
        // The peer is mapped before start() so that an answer or candidate for its offer can find
        // it; a failed start unmaps and closes it.
        peers[viewerId] = peer
        if (!peer.start()) {
            peers.remove(viewerId, peer)
            peer.close()
        }
    }

    fun handleAnswer(viewerId: String, sdp: String) {
        if (sdp.isBlank()) return
        peers[viewerId]?.handleAnswer(sdp)
    }

    fun addIceCandidate(viewerId: String, candObj: JSONObject) {
        // Blank candidate strings are ignored. A missing sdpMid or index defaults to "0" and 0,
        // and an unknown viewer drops the candidate.
        val cand = candObj.optString("candidate", "")
        if (cand.isBlank()) return
        val sdpMid = candObj.optString("sdpMid", "0")
        val idx = candObj.optInt("sdpMLineIndex", 0)
        val peer = peers[viewerId] ?: return
        peer.addRemoteCandidate(org.webrtc.IceCandidate(sdpMid, idx, cand))
    }

    fun hasReadyPeer(viewerId: String): Boolean = peers[viewerId]?.isReady() == true

    /**
     * Returns true if ANY peer is in the ready state.
     */
    fun hasAnyReadyPeers(): Boolean = peers.any { it.value.isReady() }

    /**
     * Returns the route among all ready peers, preferring the route used for
     * private or host candidate pairs; null when no peer is ready.
     */
    fun bestRoute(): String? {
        // Returns "P2P-LAN" as soon as any ready peer uses it. For example, peer A ready on
        // P2P-UDP and peer B not ready on P2P-LAN gives "P2P-UDP", because not-ready peers are
        // skipped.
        var anyReady = false
        for ((_, p) in peers) {
            if (p.isReady()) {
                anyReady = true
                if (p.route() == "P2P-LAN") return "P2P-LAN"
            }
        }
        if (!anyReady) return null
        return "P2P-UDP"
    }

    /**
     * A peer that exists but is not ready yields null, the same as an unknown id.
     */
    fun peerRoute(viewerId: String): String? = peers[viewerId]?.let { if (it.isReady()) it.route() else null }

    fun sendVideoTo(viewerId: String, packet: ByteArray, frameSeq: Int, essential: Boolean): Int {
        // An unknown viewer returns -1, the same code sendVideo uses for a dead channel.
        val peer = peers[viewerId] ?: return -1
        return peer.sendVideo(packet, frameSeq, essential)
    }

    fun sendControlTextTo(viewerId: String, text: String): Boolean {
        val peer = peers[viewerId] ?: return false
        return peer.sendControlText(text)
    }

    fun closePeer(viewerId: String) {
        // The peer is unmapped here first, so its own remove in close() finds nothing.
        peers.remove(viewerId)?.close()
    }

    fun stop() {
        // Runs once. The peers are snapshotted and the map cleared before closing each, so their
        // close calls do not race this iteration.
        if (!stopped.compareAndSet(false, true)) return
        val snapshot = peers.values.toList()
        peers.clear()
        for (p in snapshot) {
            p.close()
        }
        val f = factory
        // Queued after the peers' disposal, which needs the factory alive.
        disposer.execute { try { f?.dispose() } catch (_: Throwable) {} }
        // shutdown lets the queued disposals finish but rejects new tasks. factory is then nulled,
        // so isAvailable turns false and startPeer returns early.
        disposer.shutdown()
        factory = null
    }
}
