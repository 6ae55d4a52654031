/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: the candidate pair that ICE
 * selected, which PeerConnection reads from webrtc-java's stats.
 */
package org.webrtc

class CandidatePairChangeEvent(@JvmField val local: IceCandidate, @JvmField val remote: IceCandidate)
