/*
 * Connects an AndroidRtcHost, built with a Robolectric application, to a webrtc-java peer that
 * plays the viewer, and checks a whole session. The host's outgoing signals arrive in signals. The
 * test feeds the offer to the viewer, returns the answer through handleAnswer and relays host
 * candidates, while viewer candidates go straight to addIceCandidate. Host callbacks post strings
 * to events, and messages the viewer receives are queued in received with their channel label. The
 * second test checks which candidate lines count as private or host.
 */
package dev.alvaza.vela

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidRtcHostTest {
    private val events = LinkedBlockingQueue<String>()
    private val signals = LinkedBlockingQueue<JSONObject>()
    private val received = LinkedBlockingQueue<Pair<String, ByteArray>>()
    private val viewerChannels = ConcurrentHashMap<String, RTCDataChannel>()

    /**
     * Packs (size, value) pairs little-endian, using 1, 2 or otherwise 4 bytes per value; le(1 to
     * 6, 4 to 7) gives 6, 7, 0, 0, 0.
     */
    private fun le(vararg parts: Pair<Int, Long>): ByteArray {
        val bb = ByteBuffer.allocate(parts.sumOf { it.first }).order(ByteOrder.LITTLE_ENDIAN)
        for ((size, v) in parts) when (size) { 1 -> bb.put(v.toByte()); 2 -> bb.putShort(v.toShort()); else -> bb.putInt(v.toInt()) }
        return bb.array()
    }

    private fun viewerSend(label: String, bytes: ByteArray, binary: Boolean = true) =
        viewerChannels.getValue(label).send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), binary))

    private fun sdpObserver(done: () -> Unit) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = done()
        override fun onFailure(error: String?) = throw AssertionError(error)
    }

    @Test
    fun viewerConnectsOverWebRtcAndExchangesMessages() {
        val host = AndroidRtcHost(
            RuntimeEnvironment.getApplication(),
            sendSignal = { signals.add(it) },
            onPeerReady = { id, route -> events.add("ready $id $route") },
            onPeerClosed = { events.add("closed $it") },
            onFrameAck = { id, seq -> events.add("ack $id $seq") },
            onMouseMove = { id, nx, ny -> events.add("mouse $id $nx $ny") },
            onControlText = { id, text -> events.add("text $id $text") },
        )
        assertTrue(host.isAvailable)
        val factory = PeerConnectionFactory(HeadlessAudioDeviceModule())
        val viewer = factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
            // Viewer candidates skip the signal queue and reach the host as JSON with candidate,
            // sdpMid and sdpMLineIndex keys.
            override fun onIceCandidate(c: RTCIceCandidate) = host.addIceCandidate("v1",
                JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
            // The host opens the channels, so the viewer only learns of them here. They are kept
            // by label for viewerSend.
            override fun onDataChannel(dc: RTCDataChannel) {
                viewerChannels[dc.label] = dc
                dc.registerObserver(object : RTCDataChannelObserver {
                    override fun onBufferedAmountChange(previousAmount: Long) {}
                    override fun onStateChange() {}
                    override fun onMessage(buffer: RTCDataChannelBuffer) {
                        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                        received.add(dc.label to bytes)
                    }
                })
            }
        })

        host.startPeer("v1")
        val offer = signals.await("rtc_offer") { it.getString("type") == "rtc_offer" }
        assertEquals("v1", offer.getString("viewer_id"))
        val answered = LinkedBlockingQueue<String>()
        viewer.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, offer.getString("sdp")), sdpObserver {
            viewer.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                override fun onSuccess(answer: RTCSessionDescription) =
                    viewer.setLocalDescription(answer, sdpObserver { answered.add(answer.sdp) })
                override fun onFailure(error: String?) = throw AssertionError(error)
            })
        })
        // After a 20 second timeout, poll returns null and the !! fails the test.
        host.handleAnswer("v1", answered.poll(20, TimeUnit.SECONDS)!!)

        // Hand the host's candidates to the viewer until the peer is ready and the viewer's channels are open.
        var hostCandidates = 0
        val deadline = System.currentTimeMillis() + 20_000
        // Every signal seen while waiting must be a host candidate. The loop ends only when the
        // host reports the peer ready and all three channels the viewer received are open.
        while (!host.hasReadyPeer("v1") || viewerChannels.size < 3 || viewerChannels.values.any { it.state != RTCDataChannelState.OPEN }) {
            assertTrue("peer ready", System.currentTimeMillis() < deadline)
            val signal = signals.poll(20, TimeUnit.MILLISECONDS) ?: continue
            assertEquals("rtc_candidate", signal.getString("type"))
            val c = signal.getJSONObject("candidate")
            viewer.addIceCandidate(RTCIceCandidate(c.getString("sdpMid"), c.getInt("sdpMLineIndex"), c.getString("candidate")))
            hostCandidates++
        }
        assertTrue(hostCandidates > 0)
        events.await("peer ready on P2P-LAN") { it == "ready v1 P2P-LAN" }
        assertEquals("P2P-LAN", host.peerRoute("v1"))
        assertEquals("P2P-LAN", host.bestRoute())

        // Five bytes: opcode 0x10, x = 65535 and y = 0, which the host scales to 1.0 and 0.0.
        viewerSend("mouse", le(1 to 0x10, 2 to 65535, 2 to 0))
        assertEquals("mouse v1 1.0 0.0", events.await("mouse move") { it.startsWith("mouse") })
        viewerSend("control", le(1 to 6, 4 to 7))
        assertEquals("ack v1 7", events.await("frame ack"))
        // Sequenced moves on the ordered control channel: the stale seq 4 is dropped.
        for (seq in listOf(5L, 4L, 6L)) viewerSend("control", le(1 to 0x10, 4 to seq, 2 to 0, 2 to 65535))
        // The JSON ping is answered on the control channel with a pong echoing ts. It posts no
        // control-text event, since the next event after the moves must be hello.
        viewerSend("control", """{"type":"ping","ts":12345}""".toByteArray(), binary = false)
        viewerSend("control", "hello".toByteArray(), binary = false)
        assertEquals("mouse v1 0.0 1.0", events.await("move 5"))
        assertEquals("mouse v1 0.0 1.0", events.await("move 6"))
        assertEquals("text v1 hello", events.await("control text"))
        val pong = JSONObject(String(received.await("pong") { it.first == "control" }.second))
        assertEquals("pong", pong.getString("type"))
        assertEquals(12345L, pong.getLong("ts"))

        val packet = ByteArray(100_000) { (it % 251).toByte() }
        // 100,000 bytes exceed one fragment's payload, so the viewer gets three fragments on the
        // video channel.
        assertEquals(1, host.sendVideoTo("v1", packet, 9, true))
        val joined = java.io.ByteArrayOutputStream()
        repeat(3) {
            val frag = received.await("video fragment") { it.first == "video" }.second
            assertEquals(VelaProtocol.FRAG_MAGIC, frag[0])
            // Stripping each header and joining payloads in arrival order must give back the
            // packet, so the test relies on the video channel keeping order.
            joined.write(frag, VelaProtocol.FRAG_HEADER_SIZE, frag.size - VelaProtocol.FRAG_HEADER_SIZE)
        }
        assertArrayEquals(packet, joined.toByteArray())
        assertTrue(host.sendControlTextTo("v1", "hi"))
        assertEquals("hi", String(received.await("control text") { it.first == "control" }.second))

        // Closing the peer posts its closed event and clears its route, after which stop makes the
        // host unavailable.
        host.closePeer("v1")
        events.await("peer closed") { it == "closed v1" }
        assertFalse(host.hasReadyPeer("v1"))
        assertEquals(null, host.bestRoute())
        host.stop()
        assertFalse(host.isAvailable)
        viewer.close()
        factory.dispose()
    }

    @Test
    fun privateOrHostCandidates() {
        // Builds an SDP candidate line in which only the address and type vary. A host candidate
        // passes even with a public address, and srflx passes only with a private one. 172.16 and
        // 172.31 fall inside the range, while 172.15 and 172.32 fall outside; blank and null lines
        // fail.
        fun cand(addr: String, type: String) = "candidate:1 1 udp 2122260223 $addr 50000 typ $type"
        assertTrue(AndroidRtcHost.isPrivateOrHostCandidate(cand("203.0.113.9", "host")))
        for (addr in listOf("192.168.1.4", "10.0.0.2", "172.16.0.1", "172.31.255.1")) {
            assertTrue(addr, AndroidRtcHost.isPrivateOrHostCandidate(cand(addr, "srflx")))
        }
        for (addr in listOf("172.32.0.1", "172.15.0.1", "8.8.4.4")) {
            assertFalse(addr, AndroidRtcHost.isPrivateOrHostCandidate(cand(addr, "srflx")))
        }
        assertFalse(AndroidRtcHost.isPrivateOrHostCandidate(" "))
        assertFalse(AndroidRtcHost.isPrivateOrHostCandidate(null))
    }
}
