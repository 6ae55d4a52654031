/*
 * Stand-in for the Android WebRTC API (org.webrtc) over webrtc-java: an RTP receiver, named only
 * in PeerConnection.Observer; the host carries no media, so none is ever handed on.
 */
package org.webrtc

class RtpReceiver
