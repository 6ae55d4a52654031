/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: the outcome of creating or
 * setting a session description, fed by webrtc-java's observers in PeerConnection.
 */
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(err: String?)
    fun onSetFailure(err: String?)
}
