/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: an SDP offer or answer,
 * converted to and from webrtc-java's RTCSessionDescription by the type's name.
 */
package org.webrtc

import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }

    internal fun toNative() = RTCSessionDescription(RTCSdpType.valueOf(type.name), description)

    internal companion object {
        fun of(native: RTCSessionDescription) = SessionDescription(Type.valueOf(native.sdpType.name), native.sdp)
    }
}
