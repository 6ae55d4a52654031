/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: a peer connection that hands
 * offers, descriptions, candidates and data channels on to webrtc-java's RTCPeerConnection and
 * its events back to an Observer. webrtc-java reports no selected candidate pair, so when ICE
 * connects the pair is read from getStats and handed to onSelectedCandidatePairChanged.
 */
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.RTCStats
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import java.util.concurrent.atomic.AtomicBoolean

class PeerConnection internal constructor(private val observer: Observer) {
    internal lateinit var native: RTCPeerConnection
    private val closed = AtomicBoolean(false)

    class IceServer internal constructor(internal val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun createIceServer() = IceServer(urls)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    enum class SdpSemantics { UNIFIED_PLAN }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    /**
     * Only iceServers and tcpCandidatePolicy have a webrtc-java counterpart; webrtc-java always
     * uses unified plan, and the other settings are kept without effect.
     */
    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        @JvmField var iceCandidatePoolSize = 0
        @JvmField var enableDscp = false
        @JvmField var iceConnectionReceivingTimeout = -1
        @JvmField var iceBackupCandidatePairPingInterval = -1
    }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }

    interface Observer {
        fun onIceCandidate(cand: IceCandidate?)
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onConnectionChange(newState: PeerConnectionState?)
        fun onDataChannel(dc: DataChannel?)
        fun onAddStream(stream: MediaStream?)
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onSignalingChange(state: SignalingState?)
        fun onRemoveStream(stream: MediaStream?)
        fun onRenegotiationNeeded()
    }

    /** Hands webrtc-java's events on; media events have no counterpart here, as no media is sent. */
    internal val nativeObserver = object : PeerConnectionObserver {
        override fun onIceCandidate(candidate: RTCIceCandidate) = observer.onIceCandidate(candidate.toAndroid())

        override fun onIceCandidatesRemoved(candidates: Array<RTCIceCandidate>) =
            observer.onIceCandidatesRemoved(candidates.map { it.toAndroid() }.toTypedArray())

        override fun onIceConnectionChange(state: RTCIceConnectionState) {
            // Android WebRTC reports each change of the selected pair from native code, but this
            // stub looks the pair up only when ICE becomes CONNECTED or COMPLETED. Because the
            // lookup is asynchronous, the event can come after this state change, can come twice
            // for one pair, and is not given for a switch while ICE stays connected.
            if (state == RTCIceConnectionState.CONNECTED || state == RTCIceConnectionState.COMPLETED) reportSelectedPair()
            observer.onIceConnectionChange(IceConnectionState.valueOf(state.name))
        }

        override fun onConnectionChange(state: RTCPeerConnectionState) =
            observer.onConnectionChange(PeerConnectionState.valueOf(state.name))

        override fun onIceGatheringChange(state: RTCIceGatheringState) =
            observer.onIceGatheringChange(IceGatheringState.valueOf(state.name))

        override fun onSignalingChange(state: RTCSignalingState) =
            observer.onSignalingChange(SignalingState.valueOf(state.name))

        override fun onIceConnectionReceivingChange(receiving: Boolean) = observer.onIceConnectionReceivingChange(receiving)

        override fun onDataChannel(dataChannel: RTCDataChannel) = observer.onDataChannel(DataChannel(dataChannel))

        override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()
    }

    private fun RTCIceCandidate.toAndroid() = IceCandidate(sdpMid, sdpMLineIndex, sdp)

    /**
     * Any missing stats entry ends the lookup quietly, and then no selected-pair event is given at
     * all.
     */
    private fun reportSelectedPair() = native.getStats { report ->
        val stats = report.stats
        val pairId = stats.values.firstOrNull { it.type == RTCStatsType.TRANSPORT }
            ?.attributes?.get("selectedCandidatePairId") ?: return@getStats
        val pair = stats[pairId.toString()]?.attributes ?: return@getStats
        val local = candidateOf(stats[pair["localCandidateId"].toString()]) ?: return@getStats
        val remote = candidateOf(stats[pair["remoteCandidateId"].toString()]) ?: return@getStats
        observer.onSelectedCandidatePairChanged(CandidatePairChangeEvent(local, remote))
    }

    /** A candidate's stats in the SDP candidate grammar; the stats name no m-line, so none is set. */
    private fun candidateOf(stats: RTCStats?): IceCandidate? {
        val a = stats?.attributes ?: return null
        // Unlike a real candidate line, the component here is always 1, and a stats field that is
        // absent prints as null.
        val sdp = "candidate:${a["foundation"]} 1 ${a["protocol"]} ${a["priority"]} ${a["address"]} ${a["port"]} typ ${a["candidateType"]}"
        return IceCandidate(null, -1, sdp)
    }

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? =
        native.createDataChannel(label, init.toNative())?.let { DataChannel(it) }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        native.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) = observer.onCreateSuccess(SessionDescription.of(description))
            override fun onFailure(error: String?) = observer.onCreateFailure(error)
        })

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) =
        native.setLocalDescription(desc.toNative(), setObserver(observer))

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) =
        native.setRemoteDescription(desc.toNative(), setObserver(observer))

    private fun setObserver(observer: SdpObserver) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = observer.onSetSuccess()
        override fun onFailure(error: String?) = observer.onSetFailure(error)
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = try {
        native.addIceCandidate(RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
        true
    } catch (_: Exception) {
        false
    }

    /** webrtc-java's close also frees the native peer connection, which Android leaves to dispose. */
    fun close() {
        if (closed.compareAndSet(false, true)) native.close()
    }

    fun dispose() = close()
}
