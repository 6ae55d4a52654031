/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: one ICE candidate in SDP
 * candidate form, as webrtc-java's RTCIceCandidate carries it.
 */
package org.webrtc

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
